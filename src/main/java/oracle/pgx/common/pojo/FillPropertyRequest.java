package oracle.pgx.common.pojo;

import oracle.pgx.api.internal.PropertyValue;
import oracle.pgx.common.types.EntityType;

/**
 * Sets every value of a property.
 */
public class FillPropertyRequest extends UnsafeHttpMethodRequest {

  public EntityType entityType;
  public PropertyValue value;
}
