package com.talnolio.javarebel;

/**
 * Adapts a LeaseUpdater to a LeaseUpdateFunction, rethrowing any exception unchecked.
 */
final class ExceptionWrappingDelegate implements LeaseUpdater.LeaseUpdateFunction {

  private final LeaseUpdater delegate;

  private ExceptionWrappingDelegate(LeaseUpdater delegate) {
    this.delegate = delegate;
  }

  @Override
  public final Lease apply(Lease l) {
    try {
      return delegate.renewOrFallback(l);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public static LeaseUpdater.LeaseUpdateFunction wrap(LeaseUpdater delegate) {
    return new ExceptionWrappingDelegate(delegate);
  }

  // Rethrows any Throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
    throw((T)e);
  }

}
