/*
 * Button that tracks the listeners added through it, so each configure call swaps in a new caption
 * and handler instead of stacking handlers on old ones. Content holds the fixed captions.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

public class ActivationPanelButton extends JButton {

  private static final long serialVersionUID = 5999653974299995340L;
  /**
   * Holds only listeners added through this class's addActionListener, and only those are removed
   * by clearActionListeners.
   */
  private final List<ActionListener> actionListeners = new ArrayList<>();

  /**
   * Also undoes hideButton and any earlier disabling; after this call the given listener is the
   * only tracked one.
   */
  public void configure(Content content, ActionListener listener) {
    setEnabled(true);
    setVisible(true);
    setText(content.text);

    clearActionListeners();
    addActionListener(listener);
  }

  @Override
  public void addActionListener(ActionListener listener) {
    actionListeners.add(listener);
    super.addActionListener(listener);
  }

  public void clearActionListeners() {
    for (ActionListener listener : actionListeners) {
      removeActionListener(listener);
    }
    actionListeners.clear();
  }

  public void hideButton() {
    setVisible(false);
  }

  public enum Content {
    CLOSE("Close"),
    ACTIVATE_JREBEL("Activate JRebel"),
    EXTEND_MY_TRIAL("Contact us"),
    OPEN_CONF("Open JRebel Configuration"),
    ENABLE_PROJECTS("Next > enable JRebel for projects"),
    ACTIVATE("Activate"),
    BUY_A_LICENSE("Buy a license"),
    CHANGE_LICENSE("Change license"),
    ENTER_A_LICENSE("Enter a license");


    final String text;

    Content(String name) {
      this.text = name;
    }

  }
}
