package oracle.pgx.api.internal;

import java.util.List;

/**
 * Client-side view of a PGQL result set living in the server, read page by page.
 */
public interface PgqlResultSetProxy {

  /** The result set id. */
  String getId();

  long getNumResults();

  List<String> getColumnNames();

  /** Each row as its values, in column order. */
  Iterable<List<Object>> rows() throws ProxyException;
}
