package oracle.pgx.common.util;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

/**
 * Builds the client-side proxy of a server-side property for one session.
 */
public interface RemotePropertyProxyFactory {

  <T> PropertyProxy<T> createPropertyProxy(SessionContext sessionContext, String proxyId, long size,
      PropertyType keyType, IdType keyIdType, PropertyType valueType);
}
