package oracle.pgx.common;

/**
 * Thrown when a code path meets an enum constant it has no case for.
 */
public class IllegalEnumConstantException extends RuntimeException {

  public IllegalEnumConstantException(Object constant) {
    super("illegal enum constant: " + constant);
  }
}
