package oracle.pgx.common.marshalers;

import java.io.IOException;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.common.util.RemotePropertyProxyFactory;

/**
 * Reads the server's description of a property proxy and builds the proxy for the session. The
 * entity type the caller knows (VERTEX or EDGE) wins over the one the server reports.
 */
public class PropertyProxyMarshaler<T> implements Marshaler<PropertyProxy<T>> {

  private final SessionContext sessionContext;
  private final RemotePropertyProxyFactory factory;
  private final PropertyType keyType;

  public PropertyProxyMarshaler(SessionContext sessionContext, RemotePropertyProxyFactory factory,
      PropertyType keyType) {
    this.sessionContext = sessionContext;
    this.factory = factory;
    this.keyType = keyType;
  }

  @Override
  public PropertyProxy<T> unmarshal(String json) throws IOException {
    ProxyInfo info = JsonUtil.readTopLevelJson(json, ProxyInfo.class);
    PropertyType entityType = keyType != null ? keyType : info.keyType;
    return factory.createPropertyProxy(sessionContext, info.proxyId, info.size, entityType, info.keyIdType,
        info.valueType);
  }

  private static final class ProxyInfo {
    private String proxyId;
    private long size;
    private PropertyType keyType;
    private IdType keyIdType;
    private PropertyType valueType;
  }
}
