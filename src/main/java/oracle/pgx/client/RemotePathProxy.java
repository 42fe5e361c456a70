package oracle.pgx.client;

import java.util.List;

import oracle.pgx.api.internal.PathProxy;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A path as the server sends it whole:
 * {"exists": true, "cost": 2.0, "vertices": [...], "edges": [...]}.
 */
public class RemotePathProxy implements PathProxy {

  private boolean exists;
  private double cost;
  /** Each id's JSON names its class, unless JSON reads it back so. */
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
  private List<Object> vertices;
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
  private List<Object> edges;

  private RemotePathProxy() {
  }

  @Override
  public boolean exists() {
    return exists;
  }

  @Override
  public double getCost() {
    return cost;
  }

  @Override
  public List<Object> getVertices() {
    return vertices;
  }

  @Override
  public List<Object> getEdges() {
    return edges;
  }
}
