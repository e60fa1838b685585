package org.zeroturnaround.common;

/**
 * One of two values: a left (by custom the failure) or a right (the result).
 */
public final class Either<L, R> {

  private final L left;
  private final R right;
  private final boolean isRight;

  private Either(L left, R right, boolean isRight) {
    this.left = left;
    this.right = right;
    this.isRight = isRight;
  }

  public static <L, R> Either<L, R> left(L value) {
    return new Either<L, R>(value, null, false);
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Either<L, R>(null, value, true);
  }

  public boolean isRight() {
    return isRight;
  }

  public L getLeft() {
    return left;
  }

  public R getRight() {
    return right;
  }

  @Override
  public String toString() {
    return isRight ? "Right(" + right + ")" : "Left(" + left + ")";
  }
}
