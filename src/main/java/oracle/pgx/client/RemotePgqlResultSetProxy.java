/*
 * Exposes a PGQL result set held by the server as counts, column names and a lazily paged row
 * iterable. The constructor hands the executor, URL, result set id, page size and count to
 * AbstractRemoteProxy, and the getters and rows() read those inherited fields. Each call to
 * rows().iterator() builds its own AbstractRemoteIterator, so separate iterations never share a
 * position.
 */
package oracle.pgx.client;

import com.fasterxml.jackson.databind.JavaType;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.common.util.JsonUtil;

import org.apache.http.client.fluent.Executor;

/**
 * Remote proxy for a PGQL result set living in the server. Pages hold rows, each a JSON array of
 * the row's values in column order.
 */
public class RemotePgqlResultSetProxy extends AbstractRemoteProxy implements PgqlResultSetProxy {

  /**
   * Jackson type List<List<Object>>, built once and shared by every iterator: the outer list is
   * the page, and each inner list is one row with its values read as untyped JSON.
   */
  private static final JavaType ROWS_TYPE = JsonUtil.getTypeFactory().constructCollectionType(List.class,
      JsonUtil.getTypeFactory().constructCollectionType(List.class, Object.class));

  private final List<String> columnNames;

  public RemotePgqlResultSetProxy(Executor httpExecutor, String url, String resultSetId, int prefetchSize,
                                  long numResults, List<String> columnNames) {
    super(httpExecutor, url, resultSetId, prefetchSize, numResults);
    this.columnNames = columnNames;
  }

  @Override
  public long getNumResults() {
    // size is the numResults the server reported when the proxy was made, not a count of rows read
    // so far.
    return size;
  }

  @Override
  public List<String> getColumnNames() {
    return columnNames;
  }

  @Override
  public Iterable<List<Object>> rows() {
    return () -> new AbstractRemoteIterator<List<Object>>(httpExecutor, url, proxyId, prefetchSize) {
      @Override
      protected Collection<List<Object>> parseResults(String jsonString) throws IOException {
        // The page body is parsed twice: first to a tree to pick out its "items" array, then that
        // array's text is read again as ROWS_TYPE.
        return JsonUtil.readValue(JsonUtil.readTopLevelJsonToTree(jsonString).get("items").toString(), ROWS_TYPE);
      }
    };
  }
}
