package oracle.pgx.common;

import oracle.pgx.common.types.PropertyType;

/**
 * A value bound to one '?' of a prepared PGQL statement.
 */
public interface BindValue {

  /** The 1-based position of the bind variable in the statement. */
  int getPosition();

  PropertyType getType();

  Object getValue();
}
