package oracle.pgx.common.pojo;

import oracle.pgx.common.BindValue;
import oracle.pgx.common.types.PropertyType;

/**
 * A value bound to one parameter of a prepared statement.
 */
public class BindValueImpl implements BindValue {

  public int position;
  public PropertyType type;
  public Object value;
}
