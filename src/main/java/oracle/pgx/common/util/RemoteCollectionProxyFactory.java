package oracle.pgx.common.util;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

/**
 * Builds the client-side proxy of a server-side collection for one session.
 */
public interface RemoteCollectionProxyFactory {

  CollectionProxy createCollectionProxy(SessionContext sessionContext, String proxyId, long size,
      PropertyType contentType, IdType idType);
}
