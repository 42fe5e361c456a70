/*
 * Builds a RemotePropertyProxy for a session from the id, size and key and value types the server
 * reported. The client context supplies the HTTP client, CSRF token, sticky cookie and prefetch
 * size; the fixed base URI yields the PROPERTY_PROXIES_SELF URL that every proxy built here pages
 * through.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.RemotePropertyProxyFactory;
import oracle.pgx.config.LinkTemplate;

/**
 * Builds property proxies that page through PROPERTY_PROXIES_SELF with the session's cookies.
 */
public class RemotePropertyProxyFactoryImpl implements RemotePropertyProxyFactory {

  private final ClientContext context;
  private final URI baseUri;

  public RemotePropertyProxyFactoryImpl(ClientContext context, URI baseUri) {
    this.context = context;
    this.baseUri = baseUri;
  }

  @Override
  public <T> PropertyProxy<T> createPropertyProxy(SessionContext sessionContext, String proxyId, long size,
      PropertyType keyType, IdType keyIdType, PropertyType valueType) {
    // Each proxy gets its own executor bound to the given session; the token, cookie and prefetch
    // size are read from the context at this call. The type arguments pass through unchanged to
    // the proxy and its iterator.
    return new RemotePropertyProxy<>(
        RemoteUtils.newHttpExecutor(context.getHttpClient(), baseUri.toString(), sessionContext,
            context.getCsrfToken(), context.getClientStickyCookie()),
        LinkTemplate.PROPERTY_PROXIES_SELF.generateUrl(baseUri), proxyId, context.getConfig().getPrefetchSize(), size,
        keyType, keyIdType, valueType);
  }
}
