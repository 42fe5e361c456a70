package oracle.pgx.common.pojo;

import oracle.pgx.common.types.EntityType;

/**
 * Renames or clones a property.
 */
public class MovePropertyRequest extends UnsafeHttpMethodRequest {

  public EntityType entityType;
  public String newName;
}
