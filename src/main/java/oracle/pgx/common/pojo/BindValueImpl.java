/*
 * Holds a parameter position, its type and its value, set once by the public constructor and read
 * through the BindValue getters; there are no setters.
 */
package oracle.pgx.common.pojo;

import oracle.pgx.common.BindValue;
import oracle.pgx.common.types.PropertyType;

/**
 * A value bound to one parameter of a prepared statement.
 */
public class BindValueImpl implements BindValue {

  private int position;
  private PropertyType type;
  private Object value;

  /**
   * Leaves the fields at 0 and null; callable only inside the class or by reflection.
   */
  private BindValueImpl() {
  }

  public BindValueImpl(int position, PropertyType type, Object value) {
    this.position = position;
    this.type = type;
    this.value = value;
  }

  @Override
  public int getPosition() {
    return position;
  }

  @Override
  public PropertyType getType() {
    return type;
  }

  @Override
  public Object getValue() {
    return value;
  }
}
