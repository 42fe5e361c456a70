package oracle.pgx.common;

/**
 * Thrown by an operation this side does not offer.
 */
public class NotImplementedException extends RuntimeException {

  public NotImplementedException(String message) {
    super(message);
  }
}
