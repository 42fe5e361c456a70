package oracle.pgx.common.pojo;

import java.util.Set;

/**
 * Stores a graph with the given providers.
 */
public class StoreGraphRequest extends UnsafeHttpMethodRequest {

  public GraphConfigContainer graphConfig;
  public Set<String> vertexProvidersToStore;
  public Set<String> edgeProvidersToStore;
  public boolean overwrite;
}
