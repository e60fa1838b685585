/*
 * Trial-state flags that decide which activation tabs are shown.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

public interface TrialInfo {
  boolean isTrialRegistrationAPIAvailable();

  boolean hasTrialFootPrint ();

  boolean isTrialExpired ();
}
