/*
 * Proxy over a server-side components result: it reports the component count given at construction
 * and iterates vertex-to-component entries, paging them in from the server.
 */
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
public class RemoteComponentsProxy extends AbstractRemoteProxy implements ComponentsProxy {

  private final long numComponents;
  private final IdType idType;

  public RemoteComponentsProxy(Executor httpExecutor, String url, String proxyId, int prefetchSize, long size,
                               long numComponents, IdType idType) {
    super(httpExecutor, url, proxyId, prefetchSize, size);
    this.numComponents = numComponents;
    this.idType = idType;
  }

  /**
   * Answered locally from the constructor value, without a request.
   */
  @Override
  public long getNumComponents() {
    return numComponents;
  }

  @Override
  public Iterable<Map.Entry<Object, Long>> entries() {
    // Each iterator starts a new RemoteMapEntryIterator at offset zero, so a second pass requests
    // every page again; keys are read as vertex ids of idType, and values as longs.
    return () -> new RemoteMapEntryIterator<>(httpExecutor, url, proxyId, prefetchSize, PropertyType.VERTEX, idType,
        PropertyType.LONG, null);
  }
}
