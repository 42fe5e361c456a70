package oracle.pgx.common.types;

/**
 * The type of the value an analysis returns.
 */
public enum ReturnType {
  VOID,
  BOOLEAN,
  INTEGER,
  LONG,
  FLOAT,
  DOUBLE,
  STRING;

  /**
   * The return type of the given class (primitive classes count as their boxes).
   *
   * @throws IllegalArgumentException for any other class
   */
  public static ReturnType getTypeFor(Class<?> type) {
    if (type == Void.class || type == void.class) {
      return VOID;
    } else if (type == Boolean.class || type == boolean.class) {
      return BOOLEAN;
    } else if (type == Integer.class || type == int.class) {
      return INTEGER;
    } else if (type == Long.class || type == long.class) {
      return LONG;
    } else if (type == Float.class || type == float.class) {
      return FLOAT;
    } else if (type == Double.class || type == double.class) {
      return DOUBLE;
    } else if (type == String.class) {
      return STRING;
    }
    throw new IllegalArgumentException("no return type for " + type);
  }
}
