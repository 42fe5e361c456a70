package oracle.pgx.common.pojo;

import oracle.pgx.common.PgxId;
import oracle.pgx.common.types.PropertyType;

/**
 * Creates a graph map or a session map.
 */
public class CreateMapRequest extends UnsafeHttpMethodRequest {

  public PropertyType keyType;
  public PropertyType valType;
  public String mapName;
  public PgxId graphId;
  public boolean isSessionMap;
}
