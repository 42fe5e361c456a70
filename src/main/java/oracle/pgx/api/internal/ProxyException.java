package oracle.pgx.api.internal;

/**
 * A proxy could not read from or talk to the server-side object it stands for. Unchecked, so the
 * iterators a proxy hands out can raise it too.
 */
public class ProxyException extends RuntimeException {

  public ProxyException(String message, Throwable cause) {
    super(message, cause);
  }

  public ProxyException(Throwable cause) {
    super(cause);
  }
}
