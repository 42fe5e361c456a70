package oracle.pgx.common.pojo;

import oracle.pgx.common.types.PropertyType;

/**
 * A value as JSON text together with its property type.
 */
public class TypedObject extends UnsafeHttpMethodRequest {

  public PropertyType type;
  public String jsonValue;

  private TypedObject() {
  }

  public TypedObject(PropertyType type, String jsonValue) {
    this.type = type;
    this.jsonValue = jsonValue;
  }
}
