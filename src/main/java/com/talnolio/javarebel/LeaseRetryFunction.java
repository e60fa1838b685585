/*
 * Adapts a LeaseUpdater to the first lease-refresh chain step, calling tryUpdate, which yields
 * null and lets the chain move on when there is no lease or the server fails.
 */
package com.talnolio.javarebel;

import javax.annotation.Nullable;

import org.zeroturnaround.javarebel.Licensing.ActivationException;

final class LeaseRetryFunction implements LeaseUpdater.LeaseUpdateFunction {

  private final LeaseUpdater delegate;

  private LeaseRetryFunction(LeaseUpdater delegate) {
    this.delegate = delegate;
  }

  @Override
  public Lease apply(@Nullable Lease lease) throws ActivationException {
    return delegate.tryUpdate(lease);
  }

  public static LeaseUpdater.LeaseUpdateFunction of(LeaseUpdater delegate) {
    return new LeaseRetryFunction(delegate);
  }

}
