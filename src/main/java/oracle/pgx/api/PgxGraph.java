package oracle.pgx.api;

/**
 * Holds the graph-level choices callers pass to the core.
 */
public interface PgxGraph {

  /**
   * What becomes of a graph's data when the graph is destroyed.
   */
  enum Retention {
    DESTROY_IF_NOT_USED,
    KEEP_SNAPSHOTS
  }
}
