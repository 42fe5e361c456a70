package oracle.pgx.api.internal;

import java.util.Map;

/**
 * Client-side view of a partition of the vertices into components, read page by page.
 */
public interface ComponentsProxy {

  String getId();

  /** Number of vertices. */
  long size();

  long getNumComponents();

  /** Vertex (id, or Vertex) to the number of its component. */
  Iterable<Map.Entry<Object, Long>> entries() throws ProxyException;
}
