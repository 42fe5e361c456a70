package oracle.pgx.api;

/**
 * The server rejected a query as not well formed.
 */
public class MalformedQueryException extends Exception {

  public MalformedQueryException(String message) {
    super(message);
  }
}
