/*
 * Holds one snapshot's graph name, creation timestamp and vertex and edge counts, filled once by
 * the public constructor and only read afterwards; the private no-argument constructor leaves them
 * null and zero.
 */
package oracle.pgx.api;

/**
 * Describes one snapshot of a graph; a snapshot is named by its creation timestamp.
 */
public class GraphMetaData {

  private String graphName;
  private long creationTimestamp;
  private long numVertices;
  private long numEdges;

  private GraphMetaData() {
  }

  public GraphMetaData(String graphName, long creationTimestamp, long numVertices, long numEdges) {
    this.graphName = graphName;
    this.creationTimestamp = creationTimestamp;
    this.numVertices = numVertices;
    this.numEdges = numEdges;
  }

  public String getGraphName() {
    return graphName;
  }

  public long getCreationTimestamp() {
    return creationTimestamp;
  }

  public long getNumVertices() {
    return numVertices;
  }

  public long getNumEdges() {
    return numEdges;
  }
}
