package oracle.pgx.common.util;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.common.types.IdType;

/**
 * Builds the client-side proxy of a server-side all-paths result for one session.
 */
public interface RemoteAllPathsProxyFactory {

  AllPathsProxy createAllPathsProxy(SessionContext sessionContext, String proxyId, long size, IdType idType);
}
