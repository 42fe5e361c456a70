package oracle.pgx.common.util;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.common.types.IdType;

/**
 * Builds the client-side proxy of a server-side components result for one session.
 */
public interface RemoteComponentsProxyFactory {

  ComponentsProxy createComponentsProxy(SessionContext sessionContext, String proxyId, long size, long numComponents,
      IdType idType);
}
