package oracle.pgx.api.internal;

/**
 * A PGQL statement prepared in the server, named by its id.
 */
public interface PreparedStatementProxy {

  /** The statement id. */
  String getId();
}
