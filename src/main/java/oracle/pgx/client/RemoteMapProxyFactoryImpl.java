/*
 * Creates a RemoteMapProxy for a named server-side map from its proxy id, size, and key and value
 * types. Each call asks RemoteUtils.newHttpExecutor for a session-bound executor built from the
 * context's client, CSRF token and sticky cookie, and reads the prefetch size from the client
 * config.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.RemoteMapProxyFactory;
import oracle.pgx.config.LinkTemplate;

/**
 * Builds map proxies whose keys and entries are paged under MAP_PROXIES_SELF, with the session's cookies.
 */
public class RemoteMapProxyFactoryImpl implements RemoteMapProxyFactory {

  private final ClientContext context;
  private final URI baseUri;

  public RemoteMapProxyFactoryImpl(ClientContext context, URI baseUri) {
    this.context = context;
    this.baseUri = baseUri;
  }

  @Override
  public <K, V> MapProxy<K, V> createMapProxy(SessionContext sessionContext, String proxyId, String mapName, int size,
      PropertyType keyType, IdType keyIdType, PropertyType valueType, IdType valueIdType) {
    // Unlike the other factories, this passes the base URI as well as the page URL, puts size
    // before prefetch size, and puts mapName and proxyId last.
    return new RemoteMapProxy<>(
        RemoteUtils.newHttpExecutor(context.getHttpClient(), baseUri.toString(), sessionContext,
            context.getCsrfToken(), context.getClientStickyCookie()),
        LinkTemplate.MAP_PROXIES_SELF.generateUrl(baseUri), baseUri, size, context.getConfig().getPrefetchSize(),
        keyType, keyIdType, valueType, valueIdType, mapName, proxyId);
  }
}
