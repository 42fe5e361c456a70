package oracle.pgx.client;

import java.util.Map;

import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.apache.http.client.fluent.Executor;

/**
 * Remote proxy for the paths from one source to all vertices. Pages hold
 * {"key": destination vertex, "value": distance} items.
 */
public class RemoteAllPathsProxy implements AllPathsProxy {

  private final Executor httpExecutor;
  private final String url;
  private final String proxyId;
  private final int prefetchSize;
  private final long size;
  private final IdType idType;

  public RemoteAllPathsProxy(Executor httpExecutor, String url, String proxyId, int prefetchSize, long size,
                             IdType idType) {
    this.httpExecutor = httpExecutor;
    this.url = url;
    this.proxyId = proxyId;
    this.prefetchSize = prefetchSize;
    this.size = size;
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
  public Iterable<Map.Entry<Object, Double>> entries() {
    return () -> new RemoteMapEntryIterator<>(httpExecutor, url, proxyId, prefetchSize, PropertyType.VERTEX, idType,
        PropertyType.DOUBLE, null);
  }
}
