/*
 * Adapts a LeaseUpdater to the lease-refresh chain step that makes the first recovery attempt,
 * calling recoverLease with iteration 1 on the lease the chain currently holds.
 */
package com.talnolio.javarebel;

import javax.annotation.Nullable;

import org.zeroturnaround.javarebel.Licensing.ActivationException;

final class LeaseFirstRecoveryFunction implements LeaseUpdater.LeaseUpdateFunction {

  private final LeaseUpdater delegate;

  private LeaseFirstRecoveryFunction(LeaseUpdater delegate) {
    this.delegate = delegate;
  }

  @Override
  public Lease apply(@Nullable Lease lease) throws LeaseServerException, ActivationException {
    return delegate.recoverLease(lease, 1);
  }

  public static LeaseUpdater.LeaseUpdateFunction of(LeaseUpdater delegate) {
    return new LeaseFirstRecoveryFunction(delegate);
  }

}
