package oracle.pgx.common.pojo;

import java.util.LinkedHashMap;

/**
 * Selects and renames frame columns.
 */
public class SelectFrameRequest extends UnsafeHttpMethodRequest {

  public LinkedHashMap<String, String> columnMappings;
  public boolean inPlace;
}
