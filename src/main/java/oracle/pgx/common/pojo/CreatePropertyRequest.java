/*
 * Public fields with no logic of their own.
 */
package oracle.pgx.common.pojo;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;

/**
 * Creates a property.
 */
public class CreatePropertyRequest extends UnsafeHttpMethodRequest {

  public EntityType entityType;
  public PropertyType type;
  /**
   * An int, so it stays 0 when the caller does not set it.
   */
  public int dimension;
  public String name;
  public boolean hardName;
}
