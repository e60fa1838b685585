/*
 * Adapts a LeaseUpdater to the chain step that makes the second recovery attempt, calling
 * recoverLease with iteration 2; in the code shown, that number appears only in the attempt's log
 * line.
 */
package com.talnolio.javarebel;

import javax.annotation.Nullable;

import org.zeroturnaround.javarebel.Licensing.ActivationException;

final class LeaseSecondRecoveryFunction implements LeaseUpdater.LeaseUpdateFunction {

  private final LeaseUpdater delegate;

  private LeaseSecondRecoveryFunction(LeaseUpdater delegate) {
    this.delegate = delegate;
  }

  @Override
  public Lease apply(@Nullable Lease lease) throws LeaseServerException, ActivationException {
    return delegate.recoverLease(lease, 2);
  }

  public static LeaseUpdater.LeaseUpdateFunction of(LeaseUpdater delegate) {
    return new LeaseSecondRecoveryFunction(delegate);
  }

}
