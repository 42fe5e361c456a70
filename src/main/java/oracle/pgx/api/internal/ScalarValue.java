package oracle.pgx.api.internal;

import oracle.pgx.common.types.PropertyType;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A scalar's value with its type; the type is null for a vector value.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class ScalarValue<V> {

  /** The value's JSON names its class, unless JSON reads it back so. */
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
  private V value;
  private PropertyType type;

  private ScalarValue() {
  }

  public ScalarValue(V value, PropertyType type) {
    this.value = value;
    this.type = type;
  }

  public V getValue() {
    return value;
  }

  public PropertyType getType() {
    return type;
  }
}
