package oracle.pgx.common.util;

import java.util.List;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.PgqlResultSetProxy;

/**
 * Builds the client-side proxy of a server-side PGQL result set for one session.
 */
public interface RemotePgqlResultSetProxyFactory {

  PgqlResultSetProxy createPgqlResultSetProxy(SessionContext sessionContext, String resultSetId, long numResults,
      List<String> columnNames);
}
