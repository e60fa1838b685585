/*
 * Models an optional value: Some wraps a value and reports itself defined, while None holds
 * nothing and throws on get. The factories pick the variant, and orElse, getOrElse and map branch
 * on isDefined so they never call get on None.
 */
package org.zeroturnaround.common;

public abstract class Maybe<T> {
  /**
   * One None instance serves every type parameter because it stores no value; none() returns it
   * through an unchecked cast.
   */
  private static final None<?> NONE = new None<Object>();

  public static final class Some<T> extends Maybe<T> {
    private final T value;

    private Some(T value) {
      this.value = value;
    }

    @Override
    public boolean isDefined() {
      return true;
    }

    @Override
    public T get() {
      return value;
    }

    @Override
    public String toString() {
      return "Some{" +
             "value=" + value +
             '}';
    }
  }

  private static final class None<T> extends Maybe<T> {
    @Override
    public boolean isDefined() {
      return false;
    }

    @Override
    public T get() {
      throw new IllegalStateException("Cannot get value from None");
    }
  }

  public static <T> Maybe<T> nullable(T value) {
    return (value != null)? some(value): Maybe.<T>none();
  }

  public static <T> Maybe<T> some(T value) {
    return new Some<T>(value);
  }

  @SuppressWarnings("unchecked")
  public static <T> None<T> none() {
    return (None<T>) NONE;
  }

  public Maybe<T> orElse(Maybe<T> that) {
    return (isDefined())? this: that;
  }

  public Maybe<T> orElse(Function0<Maybe<T>> that) {
    // The supplier runs only when this is None, so fallback work is skipped when a value is
    // present.
    return (isDefined())? this: that.apply();
  }

  public T getOrElse(final T fallback) {
    return (isDefined())? this.get(): fallback;
  }

  public T getOrElse(Function0<T> fallback) {
    return (isDefined())? this.get(): fallback.apply();
  }

  public <U> Maybe<U> map(Function1<T, U> f) {
    // f runs only for Some, and its result is wrapped with some, so a null result still gives a
    // defined Maybe.
    return (isDefined())? some(f.apply(this.get())): Maybe.<U>none();
  }

  public abstract boolean isDefined();

  public abstract T get();
}
