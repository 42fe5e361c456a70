package oracle.pgx.config;

/**
 * What to do with a change that cannot be applied (for instance to a missing element).
 */
public enum OnInvalidChange {
  ERROR,
  IGNORE
}
