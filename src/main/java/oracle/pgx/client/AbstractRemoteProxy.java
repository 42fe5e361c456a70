package oracle.pgx.client;

import org.apache.http.client.fluent.Executor;

/**
 * What every paged proxy of a server-side result holds: the executor carrying the session's
 * cookies, the URL its pages come from, its id and size, and how many items a page fetches.
 */
public abstract class AbstractRemoteProxy {

  protected final Executor httpExecutor;
  protected final String url;
  protected final String proxyId;
  protected final int prefetchSize;
  protected final long size;

  protected AbstractRemoteProxy(Executor httpExecutor, String url, String proxyId, int prefetchSize, long size) {
    this.httpExecutor = httpExecutor;
    this.url = url;
    this.proxyId = proxyId;
    this.prefetchSize = prefetchSize;
    this.size = size;
  }

  public String getId() {
    return proxyId;
  }

  public long size() {
    return size;
  }
}
