/*
 * Turns the server's JSON description of a PGQL result set into a live PgqlResultSetProxy for the
 * session given at construction. unmarshal reads the id, row count and column names into ProxyInfo
 * and passes them to the factory, which binds the proxy to the result set endpoint.
 */
package oracle.pgx.common.marshalers;

import java.io.IOException;
import java.util.List;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.common.util.RemotePgqlResultSetProxyFactory;

/**
 * Reads the server's description of a PGQL result set and builds its proxy for the session.
 */
public class PgqlResultSetMarshaler implements Marshaler<PgqlResultSetProxy> {

  private final SessionContext sessionContext;
  private final RemotePgqlResultSetProxyFactory factory;

  public PgqlResultSetMarshaler(SessionContext sessionContext, RemotePgqlResultSetProxyFactory factory) {
    this.sessionContext = sessionContext;
    this.factory = factory;
  }

  @Override
  public PgqlResultSetProxy unmarshal(String json) throws IOException {
    ProxyInfo info = JsonUtil.readTopLevelJson(json, ProxyInfo.class);
    // The column names pass through unchanged, so their order is the order the server gave, which
    // is also the order of values within each row.
    return factory.createPgqlResultSetProxy(sessionContext, info.proxyId, info.numResults, info.columnNames);
  }

  private static final class ProxyInfo {
    private String proxyId;
    private long numResults;
    private List<String> columnNames;
  }
}
