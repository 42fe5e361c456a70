/*
 * Creates a RemoteComponentsProxy from a proxy id, an entry count, a component count and an id
 * type. Each call asks RemoteUtils.newHttpExecutor for a session-bound executor built from the
 * context's client, CSRF token and sticky cookie, and reads the prefetch size from the client
 * config.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.RemoteComponentsProxyFactory;
import oracle.pgx.config.LinkTemplate;

/**
 * Builds components proxies that page through COMPONENTS_PROXIES_SELF with the session's cookies.
 */
public class RemoteComponentsProxyFactoryImpl implements RemoteComponentsProxyFactory {

  private final ClientContext context;
  private final URI baseUri;

  public RemoteComponentsProxyFactoryImpl(ClientContext context, URI baseUri) {
    this.context = context;
    this.baseUri = baseUri;
  }

  @Override
  public ComponentsProxy createComponentsProxy(SessionContext sessionContext, String proxyId, long size,
      long numComponents, IdType idType) {
    // The page URL is the same for every components proxy; the proxy id, sent as a header, selects
    // the result.
    return new RemoteComponentsProxy(
        RemoteUtils.newHttpExecutor(context.getHttpClient(), baseUri.toString(), sessionContext,
            context.getCsrfToken(), context.getClientStickyCookie()),
        LinkTemplate.COMPONENTS_PROXIES_SELF.generateUrl(baseUri), proxyId, context.getConfig().getPrefetchSize(),
        size, numComponents, idType);
  }
}
