/*
 * Turns the proxy id, size and id type of an all-paths result into a RemoteAllPathsProxy bound to
 * the session. Each call asks RemoteUtils.newHttpExecutor for an executor built from the context's
 * client, CSRF token and sticky cookie, and reads the prefetch size from the client config at that
 * moment.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.RemoteAllPathsProxyFactory;
import oracle.pgx.config.LinkTemplate;

/**
 * Builds all-paths proxies that page through ALLPATH_PROXIES_SELF with the session's cookies.
 */
public class RemoteAllPathsProxyFactoryImpl implements RemoteAllPathsProxyFactory {

  private final ClientContext context;
  private final URI baseUri;

  public RemoteAllPathsProxyFactoryImpl(ClientContext context, URI baseUri) {
    this.context = context;
    this.baseUri = baseUri;
  }

  @Override
  public AllPathsProxy createAllPathsProxy(SessionContext sessionContext, String proxyId, long size, IdType idType) {
    // The page URL comes from the base URI alone; the iterator sends the proxy id separately, as
    // the x-proxy-id header.
    return new RemoteAllPathsProxy(
        RemoteUtils.newHttpExecutor(context.getHttpClient(), baseUri.toString(), sessionContext,
            context.getCsrfToken(), context.getClientStickyCookie()),
        LinkTemplate.ALLPATH_PROXIES_SELF.generateUrl(baseUri), proxyId, context.getConfig().getPrefetchSize(),
        size, idType);
  }
}
