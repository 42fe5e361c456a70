package oracle.pgx.common.marshalers;

import java.io.IOException;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.PreparedStatementProxy;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.common.util.RemotePreparedStatementProxyFactory;

/**
 * Reads the id of a statement the server prepared and builds its handle. The handle holds only
 * the id, so the session is not needed.
 */
public class PreparedStatementMarshaler implements Marshaler<PreparedStatementProxy> {

  private final RemotePreparedStatementProxyFactory factory;

  public PreparedStatementMarshaler(SessionContext sessionContext, RemotePreparedStatementProxyFactory factory) {
    this.factory = factory;
  }

  @Override
  public PreparedStatementProxy unmarshal(String json) throws IOException {
    ProxyInfo info = JsonUtil.readTopLevelJson(json, ProxyInfo.class);
    return factory.createPreparedStatementProxy(info.proxyId);
  }

  private static final class ProxyInfo {
    private String proxyId;
  }
}
