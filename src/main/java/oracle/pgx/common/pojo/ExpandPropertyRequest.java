package oracle.pgx.common.pojo;

import oracle.pgx.common.types.EntityType;

/**
 * Splits a vector property into scalar properties.
 */
public class ExpandPropertyRequest extends UnsafeHttpMethodRequest {

  public EntityType entityType;
  public String namePrefix;
}
