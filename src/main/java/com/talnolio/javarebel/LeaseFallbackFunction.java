package com.talnolio.javarebel;

import javax.annotation.Nullable;

import org.zeroturnaround.javarebel.Licensing.ActivationException;

final class LeaseFallbackFunction implements LeaseUpdater.LeaseUpdateFunction {

  private final LeaseUpdater delegate;

  private LeaseFallbackFunction(LeaseUpdater delegate) {
    this.delegate = delegate;
  }

  @Override
  public Lease apply(@Nullable Lease lease) throws LeaseServerException, ActivationException {
    return delegate.renewOrFallback(lease);
  }

  public static LeaseUpdater.LeaseUpdateFunction of(LeaseUpdater delegate) {
    return new LeaseFallbackFunction(delegate);
  }

}
