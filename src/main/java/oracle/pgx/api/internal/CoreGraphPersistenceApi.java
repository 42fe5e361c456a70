package oracle.pgx.api.internal;

/**
 * Holds the choices of the core's graph persistence calls.
 */
public interface CoreGraphPersistenceApi {

  /**
   * What a pin keeps in memory: the graph alone, or the graph with its snapshots.
   */
  enum PinTarget {
    GRAPH,
    GRAPH_WITH_SNAPSHOTS
  }
}
