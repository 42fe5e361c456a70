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
public class RemoteAllPathsProxy extends AbstractRemoteProxy implements AllPathsProxy {

  private final IdType idType;

  public RemoteAllPathsProxy(Executor httpExecutor, String url, String proxyId, int prefetchSize, long size,
                             IdType idType) {
    super(httpExecutor, url, proxyId, prefetchSize, size);
    this.idType = idType;
  }

  @Override
  public Iterable<Map.Entry<Object, Double>> entries() {
    return () -> new RemoteMapEntryIterator<>(httpExecutor, url, proxyId, prefetchSize, PropertyType.VERTEX, idType,
        PropertyType.DOUBLE, null);
  }
}
