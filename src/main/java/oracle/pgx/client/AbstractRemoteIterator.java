package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.common.util.JsonUtil;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterates over a server-side sequence fetched one page at a time, when the current page is used
 * up. A page is requested with GET requestUrl?start=offset&size=prefetchSize and the header
 * x-proxy-id; its body is {"count": n, "items": [...]}, turned into elements by parseResults. A
 * page with fewer than prefetchSize items is the last one.
 */
public abstract class AbstractRemoteIterator<E> implements Iterator<E> {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractRemoteIterator.class);

  private final Executor httpExecutor;
  private final String requestUrl;
  private final String proxyId;
  private final int prefetchSize;
  private Iterator<E> page = Collections.emptyIterator();
  private long start = 0;
  private boolean lastPageFetched = false;

  protected AbstractRemoteIterator(Executor httpExecutor, String requestUrl, String proxyId, int prefetchSize) {
    this.httpExecutor = httpExecutor;
    this.requestUrl = requestUrl;
    this.proxyId = proxyId;
    this.prefetchSize = prefetchSize;
  }

  /**
   * Turns one page body into its elements, in order.
   */
  protected abstract Collection<E> parseResults(String jsonString) throws IOException;

  @Override
  public boolean hasNext() {
    while (!page.hasNext() && !lastPageFetched) {
      fetchNextPage();
    }
    return page.hasNext();
  }

  @Override
  public E next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return page.next();
  }

  private void fetchNextPage() {
    String json = requestPage();
    try {
      int count = JsonUtil.readTopLevelJsonToTree(json).get("count").asInt();
      page = parseResults(json).iterator();
      start += count;
      lastPageFetched = count < prefetchSize;
    } catch (IOException e) {
      throw new ProxyException("failed to parse the page at " + start + " of " + requestUrl, e);
    }
  }

  private String requestPage() {
    try {
      URI uri = new URIBuilder(requestUrl)
          .addParameter("start", String.valueOf(start))
          .addParameter("size", String.valueOf(prefetchSize))
          .build();
      Request r = Request.Get(uri);
      r.addHeader("x-proxy-id", proxyId);
      LOG.debug("Requesting {}", r);
      return RemoteUtils.getResponseContent(httpExecutor.execute(r));
    } catch (IOException | URISyntaxException | RemoteUtils.RequestPendingException e) {
      throw new ProxyException("could not get the page at " + start + " of " + requestUrl, e);
    } catch (ExecutionException e) {
      throw new ProxyException(e.getCause());
    }
  }
}
