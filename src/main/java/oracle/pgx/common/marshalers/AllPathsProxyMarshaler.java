/*
 * Turns the server's JSON description of an all-paths result into a live AllPathsProxy for the
 * session given at construction. unmarshal reads the proxy id, size and id type into ProxyInfo and
 * passes them, with the session, to the factory, which builds the proxy.
 */
package oracle.pgx.common.marshalers;

import java.io.IOException;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.common.util.RemoteAllPathsProxyFactory;

/**
 * Reads the server's description of an all-paths proxy and builds the proxy for the session.
 */
public class AllPathsProxyMarshaler implements Marshaler<AllPathsProxy> {

  private final SessionContext sessionContext;
  private final RemoteAllPathsProxyFactory factory;

  public AllPathsProxyMarshaler(SessionContext sessionContext, RemoteAllPathsProxyFactory factory) {
    this.sessionContext = sessionContext;
    this.factory = factory;
  }

  @Override
  public AllPathsProxy unmarshal(String json) throws IOException {
    ProxyInfo info = JsonUtil.readTopLevelJson(json, ProxyInfo.class);
    return factory.createAllPathsProxy(sessionContext, info.proxyId, info.size, info.idType);
  }

  /**
   * The field names have to match the keys of the server's JSON. The fields are only ever set by
   * reading that JSON.
   */
  private static final class ProxyInfo {
    private String proxyId;
    private long size;
    private IdType idType;
  }
}
