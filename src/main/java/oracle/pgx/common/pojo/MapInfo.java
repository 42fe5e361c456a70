package oracle.pgx.common.pojo;

import oracle.pgx.common.types.PropertyType;

/**
 * What the server tells about a map.
 */
public class MapInfo {

  public String mapName;
  public PropertyType keyType;
  public PropertyType valType;
}
