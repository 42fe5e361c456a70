package oracle.pgx.common.types;

/**
 * Whom a redaction rule applies to.
 */
public enum AuthorizationType {
  USER,
  ROLE
}
