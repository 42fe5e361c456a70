/*
 * Turns the server's JSON description of a map into a live MapProxy for the session given at
 * construction. unmarshal reads the id, name, size and the key and value types with their id types
 * into ProxyInfo, then passes all of them, with the session, to the factory.
 */
package oracle.pgx.common.marshalers;

import java.io.IOException;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.common.util.RemoteMapProxyFactory;

/**
 * Reads the server's description of a map proxy and builds the proxy for the session.
 */
public class MapProxyMarshaler<K, V> implements Marshaler<MapProxy<K, V>> {

  private final SessionContext sessionContext;
  private final RemoteMapProxyFactory factory;

  public MapProxyMarshaler(SessionContext sessionContext, RemoteMapProxyFactory factory) {
    this.sessionContext = sessionContext;
    this.factory = factory;
  }

  @Override
  public MapProxy<K, V> unmarshal(String json) throws IOException {
    ProxyInfo info = JsonUtil.readTopLevelJson(json, ProxyInfo.class);
    return factory.createMapProxy(sessionContext, info.proxyId, info.mapName, info.size, info.keyType, info.keyIdType,
        info.valueType, info.valueIdType);
  }

  /**
   * The field names have to match the JSON keys. Unlike the other proxy descriptions, size is an
   * int here, so the count handed on is limited to int range.
   */
  private static final class ProxyInfo {
    private String proxyId;
    private String mapName;
    private int size;
    private PropertyType keyType;
    private IdType keyIdType;
    private PropertyType valueType;
    private IdType valueIdType;
  }
}
