package oracle.pgx.client;

import oracle.pgx.api.internal.PreparedStatementProxy;
import oracle.pgx.common.util.RemotePreparedStatementProxyFactory;

/**
 * Builds prepared statement handles; they hold only the id, so no connection is needed.
 */
public class RemotePreparedStatementProxyFactoryImpl implements RemotePreparedStatementProxyFactory {

  @Override
  public PreparedStatementProxy createPreparedStatementProxy(String statementId) {
    return new RemotePreparedStatementProxy(statementId);
  }
}
