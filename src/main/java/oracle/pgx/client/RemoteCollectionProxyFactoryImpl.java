/*
 * Creates a RemoteCollectionProxy for a server-side collection from its proxy id, size, content
 * type and id type. Each call asks RemoteUtils.newHttpExecutor for a session-bound executor built
 * from the context's client, CSRF token and sticky cookie, and takes the prefetch size from the
 * client config.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.RemoteCollectionProxyFactory;
import oracle.pgx.config.LinkTemplate;

/**
 * Builds collection proxies that page through COLLECTION_PROXIES_SELF with the session's cookies.
 */
public class RemoteCollectionProxyFactoryImpl implements RemoteCollectionProxyFactory {

  private final ClientContext context;
  private final URI baseUri;

  public RemoteCollectionProxyFactoryImpl(ClientContext context, URI baseUri) {
    this.context = context;
    this.baseUri = baseUri;
  }

  @Override
  public CollectionProxy createCollectionProxy(SessionContext sessionContext, String proxyId, long size,
      PropertyType contentType, IdType idType) {
    // All collections share one page URL; the proxy id, sent as the x-proxy-id header, tells them
    // apart.
    return new RemoteCollectionProxy(
        RemoteUtils.newHttpExecutor(context.getHttpClient(), baseUri.toString(), sessionContext,
            context.getCsrfToken(), context.getClientStickyCookie()),
        LinkTemplate.COLLECTION_PROXIES_SELF.generateUrl(baseUri), proxyId, context.getConfig().getPrefetchSize(),
        size, contentType, idType);
  }
}
