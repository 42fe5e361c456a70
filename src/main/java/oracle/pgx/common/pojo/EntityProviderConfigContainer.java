package oracle.pgx.common.pojo;

import oracle.pgx.config.EntityProviderConfig;

/**
 * A provider config as sent to the server, with the id of the session it belongs to.
 */
public class EntityProviderConfigContainer {

  public EntityProviderConfig config;
  public String sessionId;

  private EntityProviderConfigContainer() {
  }

  public static EntityProviderConfigContainer createObfuscated(EntityProviderConfig config, String sessionId) {
    EntityProviderConfigContainer container = new EntityProviderConfigContainer();
    container.config = config;
    container.sessionId = sessionId;
    return container;
  }
}
