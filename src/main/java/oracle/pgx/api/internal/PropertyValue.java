package oracle.pgx.api.internal;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A property value, with the key of the vertex or edge it belongs to (null for a value that
 * belongs to no single entity, such as a fill or default value).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class PropertyValue {

  /** The key's and value's JSON name their class, unless JSON reads them back so. */
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
  private Object key;
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
  private Object value;

  private PropertyValue() {
  }

  private PropertyValue(Object key, Object value) {
    this.key = key;
    this.value = value;
  }

  public static <V> PropertyValue wrap(Object key, V value) {
    return new PropertyValue(key, value);
  }

  public Object getKey() {
    return key;
  }

  public Object getValue() {
    return value;
  }
}
