package oracle.pgx.common.pojo;

import oracle.pgx.common.types.PropertyType;

/**
 * A map entry together with the property types of its key and value.
 */
public class TypedMapEntry extends UnsafeHttpMethodRequest {

  public Object key;
  public Object value;
  public PropertyType keyType;
  public PropertyType valueType;

  private TypedMapEntry() {
  }

  public TypedMapEntry(Object key, Object value, PropertyType keyType, PropertyType valueType) {
    this.key = key;
    this.value = value;
    this.keyType = keyType;
    this.valueType = valueType;
  }
}
