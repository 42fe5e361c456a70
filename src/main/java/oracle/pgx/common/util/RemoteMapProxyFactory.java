package oracle.pgx.common.util;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

/**
 * Builds the client-side proxy of a server-side map for one session.
 */
public interface RemoteMapProxyFactory {

  <K, V> MapProxy<K, V> createMapProxy(SessionContext sessionContext, String proxyId, String mapName, int size,
      PropertyType keyType, IdType keyIdType, PropertyType valueType, IdType valueIdType);
}
