package oracle.pgx.client;

import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.apache.http.client.fluent.Executor;

/**
 * Remote proxy for a collection living in the server. Pages hold {"key": element} items, read as
 * RemoteKeyIterator reads map keys.
 */
public class RemoteCollectionProxy extends AbstractRemoteProxy implements CollectionProxy {

  private final PropertyType contentType;
  private final IdType idType;

  public RemoteCollectionProxy(Executor httpExecutor, String url, String proxyId, int prefetchSize, long size,
                               PropertyType contentType, IdType idType) {
    super(httpExecutor, url, proxyId, prefetchSize, size);
    this.contentType = contentType;
    this.idType = idType;
  }

  @Override
  public PropertyType getContentType() {
    return contentType;
  }

  @Override
  public <E> Iterable<E> elements() {
    return () -> new RemoteKeyIterator<>(httpExecutor, url, proxyId, prefetchSize, contentType, idType);
  }
}
