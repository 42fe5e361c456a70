package oracle.pgx.api.internal;

import java.util.Map;

/**
 * Client-side view of the shortest paths from one source to all vertices, read page by page.
 */
public interface AllPathsProxy {

  String getId();

  /** Number of destinations. */
  long size();

  /** Destination vertex (id, or Vertex) to its distance from the source. */
  Iterable<Map.Entry<Object, Double>> entries() throws ProxyException;
}
