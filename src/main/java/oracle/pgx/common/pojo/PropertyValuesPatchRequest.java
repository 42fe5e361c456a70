package oracle.pgx.common.pojo;

import java.util.List;

import oracle.pgx.api.internal.PropertyValue;
import oracle.pgx.common.types.EntityType;

/**
 * One batch of property values, with the default value.
 */
public class PropertyValuesPatchRequest extends UnsafeHttpMethodRequest {

  public EntityType entityType;
  public PropertyValue defaultValue;
  public List<PropertyValue> items;
}
