package oracle.pgx.api.internal;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import oracle.pgx.client.RemotePathProxy;

/**
 * A path between two vertices, sent whole by the server.
 */
@JsonDeserialize(as = RemotePathProxy.class)
public interface PathProxy {

  boolean exists();

  double getCost();

  /** The vertices from source to destination. */
  List<Object> getVertices();

  /** The edges from source to destination. */
  List<Object> getEdges();
}
