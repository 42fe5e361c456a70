package oracle.pgx.common.pojo;

import java.util.Map;

/**
 * One batch of rows for a frame builder, by column name.
 */
public class AddRowsToFrameBuilderRequest extends UnsafeHttpMethodRequest {

  public Map<String, Iterable<?>> data;
}
