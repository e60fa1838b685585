/*
 * Lets callers show or clear a status message on an activation panel.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

public interface IActivationPanel {
  void showMessage(ActivationPanelMessage message);
  void clearMessage();
}
