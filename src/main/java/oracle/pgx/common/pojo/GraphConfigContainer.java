package oracle.pgx.common.pojo;

import oracle.pgx.config.GraphConfig;

/**
 * A graph config as sent to the server, with the id of the session it belongs to.
 */
public class GraphConfigContainer {

  public GraphConfig config;
  public String sessionId;

  private GraphConfigContainer() {
  }

  public static GraphConfigContainer createObfuscated(GraphConfig config, String sessionId) {
    GraphConfigContainer container = new GraphConfigContainer();
    container.config = config;
    container.sessionId = sessionId;
    return container;
  }
}
