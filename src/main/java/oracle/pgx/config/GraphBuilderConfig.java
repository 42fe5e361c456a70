package oracle.pgx.config;

/**
 * How a graph is built from a change set: whether the given vertex and edge ids are kept.
 */
public class GraphBuilderConfig {

  private boolean retainVertexIds;
  private boolean retainEdgeIds;

  private GraphBuilderConfig() {
  }

  public GraphBuilderConfig(boolean retainVertexIds, boolean retainEdgeIds) {
    this.retainVertexIds = retainVertexIds;
    this.retainEdgeIds = retainEdgeIds;
  }
}
