/*
 * Holds the three buttons an activation panel shows. reset hides them all, and each stays hidden
 * until ActivationPanelButton.configure shows it again.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

public class ActivationPanelButtonManager {
  public final ActivationPanelButton primaryButton = new ActivationPanelButton();
  public final ActivationPanelButton secondaryButton = new ActivationPanelButton();
  public final ActivationPanelButton closeButton = new ActivationPanelButton();

  public void reset() {
    primaryButton.hideButton();
    secondaryButton.hideButton();
    closeButton.hideButton();
  }
}
