/*
 * Immutable holder that returns the three trial flags exactly as given to its constructor.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

public class SimpleTrialInfo implements TrialInfo {
  /**
   * Fixed at construction, so later changes in API availability are not reflected; a fresh
   * instance is needed to see them.
   */
  private final boolean hasApiAvailable;
  private final boolean hasFootprint;
  private final boolean isTrialExpired;

  public SimpleTrialInfo(boolean hasApiAvailable, boolean hasFootprint, boolean isTrialExpired) {
    this.hasApiAvailable = hasApiAvailable;
    this.hasFootprint = hasFootprint;
    this.isTrialExpired = isTrialExpired;
  }

  @Override
  public boolean isTrialRegistrationAPIAvailable() {
    return hasApiAvailable;
  }

  @Override
  public boolean hasTrialFootPrint() {
    return hasFootprint;
  }

  @Override
  public boolean isTrialExpired() {
    return isTrialExpired;
  }
}
