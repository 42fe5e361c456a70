/*
 * Turns the server's JSON description of a components result into a live ComponentsProxy for the
 * session given at construction. unmarshal reads the id, size, component count and id type into
 * ProxyInfo and passes them to the factory.
 */
package oracle.pgx.common.marshalers;

import java.io.IOException;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.common.util.RemoteComponentsProxyFactory;

/**
 * Reads the server's description of a components proxy and builds the proxy for the session.
 */
public class ComponentsProxyMarshaler implements Marshaler<ComponentsProxy> {

  private final SessionContext sessionContext;
  private final RemoteComponentsProxyFactory factory;

  public ComponentsProxyMarshaler(SessionContext sessionContext, RemoteComponentsProxyFactory factory) {
    this.sessionContext = sessionContext;
    this.factory = factory;
  }

  @Override
  public ComponentsProxy unmarshal(String json) throws IOException {
    ProxyInfo info = JsonUtil.readTopLevelJson(json, ProxyInfo.class);
    return factory.createComponentsProxy(sessionContext, info.proxyId, info.size, info.numComponents, info.idType);
  }

  /**
   * The field names have to match the JSON keys. size and numComponents are separate counts that
   * both reach the factory unchanged.
   */
  private static final class ProxyInfo {
    private String proxyId;
    private long size;
    private long numComponents;
    private IdType idType;
  }
}
