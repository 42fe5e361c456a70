package oracle.pgx.common.util;

import oracle.pgx.api.internal.PreparedStatementProxy;

/**
 * Builds the client-side handle of a statement prepared in the server.
 */
public interface RemotePreparedStatementProxyFactory {

  PreparedStatementProxy createPreparedStatementProxy(String statementId);
}
