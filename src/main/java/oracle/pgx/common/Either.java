/*
 * Immutable holder of one of two values; the two static factories are the only way to build one.
 */
package oracle.pgx.common;

/**
 * Holds either a left or a right value.
 */
public final class Either<L, R> {

  private final L left;
  private final R right;
  /**
   * Stored apart from the values, so left(null) still reports isLeft true, and the unset side is
   * always null.
   */
  private final boolean isLeft;

  private Either(L left, R right, boolean isLeft) {
    this.left = left;
    this.right = right;
    this.isLeft = isLeft;
  }

  public static <L, R> Either<L, R> left(L value) {
    return new Either<>(value, null, true);
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Either<>(null, value, false);
  }

  public boolean isLeft() {
    return isLeft;
  }

  public L getLeft() {
    return left;
  }

  public R getRight() {
    return right;
  }
}
