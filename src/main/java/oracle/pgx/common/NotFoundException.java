package oracle.pgx.common;

/**
 * Thrown when an id or name the server was asked for is not known.
 */
public class NotFoundException extends RuntimeException {

  public NotFoundException(String message) {
    super(message);
  }
}
