/*
 * Turns the server's JSON description of a collection into a live CollectionProxy for the session
 * given at construction. unmarshal reads the id, size, content type and id type into ProxyInfo and
 * hands them, with the session, to the factory.
 */
package oracle.pgx.common.marshalers;

import java.io.IOException;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.common.util.RemoteCollectionProxyFactory;

/**
 * Reads the server's description of a collection proxy and builds the proxy for the session.
 */
public class CollectionProxyMarshaler implements Marshaler<CollectionProxy> {

  private final SessionContext sessionContext;
  private final RemoteCollectionProxyFactory factory;

  public CollectionProxyMarshaler(SessionContext sessionContext, RemoteCollectionProxyFactory factory) {
    this.sessionContext = sessionContext;
    this.factory = factory;
  }

  @Override
  public CollectionProxy unmarshal(String json) throws IOException {
    ProxyInfo info = JsonUtil.readTopLevelJson(json, ProxyInfo.class);
    return factory.createCollectionProxy(sessionContext, info.proxyId, info.size, info.contentType, info.idType);
  }

  /**
   * The field names have to match the JSON keys. contentType is the element type of the
   * collection, and idType says how the ids are encoded.
   */
  private static final class ProxyInfo {
    private String proxyId;
    private long size;
    private PropertyType contentType;
    private IdType idType;
  }
}
