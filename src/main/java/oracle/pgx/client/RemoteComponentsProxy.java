package oracle.pgx.client;

import java.util.Map;

import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.apache.http.client.fluent.Executor;

/**
 * Remote proxy for a components result living in the server. Pages hold
 * {"key": vertex, "value": component number} items.
 */
public class RemoteComponentsProxy implements ComponentsProxy {

  private final Executor httpExecutor;
  private final String url;
  private final String proxyId;
  private final int prefetchSize;
  private final long size;
  private final long numComponents;
  private final IdType idType;

  public RemoteComponentsProxy(Executor httpExecutor, String url, String proxyId, int prefetchSize, long size,
                               long numComponents, IdType idType) {
    this.httpExecutor = httpExecutor;
    this.url = url;
    this.proxyId = proxyId;
    this.prefetchSize = prefetchSize;
    this.size = size;
    this.numComponents = numComponents;
    this.idType = idType;
  }

  @Override
  public String getId() {
    return proxyId;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public long getNumComponents() {
    return numComponents;
  }

  @Override
  public Iterable<Map.Entry<Object, Long>> entries() {
    return () -> new RemoteMapEntryIterator<>(httpExecutor, url, proxyId, prefetchSize, PropertyType.VERTEX, idType,
        PropertyType.LONG, null);
  }
}
