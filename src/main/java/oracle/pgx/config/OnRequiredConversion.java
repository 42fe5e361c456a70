package oracle.pgx.config;

/**
 * What to do when a value has another type than its property.
 */
public enum OnRequiredConversion {
  ERROR,
  CONVERT
}
