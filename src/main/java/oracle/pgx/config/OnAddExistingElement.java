package oracle.pgx.config;

/**
 * What to do when a change adds a vertex or edge that already exists.
 */
public enum OnAddExistingElement {
  ERROR,
  IGNORE
}
