package oracle.pgx.api.frames.internal;

import java.util.List;

import oracle.pgx.common.PgxId;

/**
 * Declares a graph built from frames: the frames holding its vertices and its edges. The first
 * column of a vertex frame holds the vertex ids, the first two of an edge frame the source and
 * destination vertex ids; the other columns become properties.
 */
public class GraphFrameDeclaration {

  private String graphName;
  private List<PgxId> vertexFrameIds;
  private List<PgxId> edgeFrameIds;

  private GraphFrameDeclaration() {
  }

  public GraphFrameDeclaration(String graphName, List<PgxId> vertexFrameIds, List<PgxId> edgeFrameIds) {
    this.graphName = graphName;
    this.vertexFrameIds = vertexFrameIds;
    this.edgeFrameIds = edgeFrameIds;
  }

  public String getGraphName() {
    return graphName;
  }

  public List<PgxId> getVertexFrameIds() {
    return vertexFrameIds;
  }

  public List<PgxId> getEdgeFrameIds() {
    return edgeFrameIds;
  }
}
