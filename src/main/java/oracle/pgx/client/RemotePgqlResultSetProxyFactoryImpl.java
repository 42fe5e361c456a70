/*
 * Builds one RemotePgqlResultSetProxy per call for a session, from the result set id, row count
 * and column names the server reported. The client context supplies the HTTP client, CSRF token,
 * sticky cookie and prefetch size, and the fixed base URI yields the PGQL_RESULT_PROXIES URL.
 */
package oracle.pgx.client;

import java.net.URI;
import java.util.List;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.common.util.RemotePgqlResultSetProxyFactory;
import oracle.pgx.config.LinkTemplate;

/**
 * Builds PGQL result set proxies that page through PGQL_RESULT_PROXIES with the session's cookies.
 */
public class RemotePgqlResultSetProxyFactoryImpl implements RemotePgqlResultSetProxyFactory {

  private final ClientContext context;
  private final URI baseUri;

  public RemotePgqlResultSetProxyFactoryImpl(ClientContext context, URI baseUri) {
    this.context = context;
    this.baseUri = baseUri;
  }

  @Override
  public PgqlResultSetProxy createPgqlResultSetProxy(SessionContext sessionContext, String resultSetId,
      long numResults, List<String> columnNames) {
    // Each proxy gets a new executor bound to the given session, with the token and cookie as the
    // context returns them at this call; the prefetch size is also read from config on each call.
    return new RemotePgqlResultSetProxy(
        RemoteUtils.newHttpExecutor(context.getHttpClient(), baseUri.toString(), sessionContext,
            context.getCsrfToken(), context.getClientStickyCookie()),
        LinkTemplate.PGQL_RESULT_PROXIES.generateUrl(baseUri), resultSetId, context.getConfig().getPrefetchSize(),
        numResults, columnNames);
  }
}
