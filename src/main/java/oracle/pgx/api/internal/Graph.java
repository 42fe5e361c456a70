package oracle.pgx.api.internal;

import java.util.List;

import oracle.pgx.common.PgxId;

/**
 * Describes a graph (one snapshot of it) held by the server: its id, name and size, when the
 * snapshot was made and the properties it carries.
 */
public class Graph {

  private PgxId id;
  private String name;
  private long numVertices;
  private long numEdges;
  private long creationTimestamp;
  private List<Property> vertexProperties;
  private List<Property> edgeProperties;

  private Graph() {
  }

  public Graph(PgxId id, String name, long numVertices, long numEdges, long creationTimestamp,
      List<Property> vertexProperties, List<Property> edgeProperties) {
    this.id = id;
    this.name = name;
    this.numVertices = numVertices;
    this.numEdges = numEdges;
    this.creationTimestamp = creationTimestamp;
    this.vertexProperties = vertexProperties;
    this.edgeProperties = edgeProperties;
  }

  public PgxId getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public long getNumVertices() {
    return numVertices;
  }

  public long getNumEdges() {
    return numEdges;
  }

  public long getCreationTimestamp() {
    return creationTimestamp;
  }

  public List<Property> getVertexProperties() {
    return vertexProperties;
  }

  public List<Property> getEdgeProperties() {
    return edgeProperties;
  }
}
