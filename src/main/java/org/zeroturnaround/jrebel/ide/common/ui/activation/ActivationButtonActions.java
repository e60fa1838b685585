/*
 * Models the label, enabled and visible flags, and click listener of three dialog buttons
 * (default, close, alternative) as plain state that a UI can render. The constructor configures
 * the close button and hides the alternative one, while the default button stays with an empty
 * name, disabled and hidden until an assign method is called. Callers change buttons through the
 * assign, enable, disable or hide methods and then call fireButtonsChangedEvent, which relays to
 * the listener given at construction; none of the setters notify on their own.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionListener;

/**
 * Holds the state of the activation buttons and notifies a listener when they change.
 */
public class ActivationButtonActions {

  /**
   * Starts with an empty label, disabled and hidden, until an assign method configures it.
   */
  public ActivateButtonAction defaultAction = new ActivateButtonAction();

  public ActivateButtonAction closeAction = new ActivateButtonAction();

  public ActivateButtonAction alternativeAction = new ActivateButtonAction();

  private final Listener changedListener;

  public ActivationButtonActions(boolean standalone, Listener changedListener, ActionListener closeListener) {
    this.changedListener = changedListener;
    // assignClose is private to the nested class but still callable from the enclosing class;
    // standalone gives the label "Close", otherwise the button opens the configuration.
    closeAction.assignClose(standalone, closeListener);
    alternativeAction.hide();
  }

  public void disposeDialog() {}

  /**
   * Must be called after changing buttons, because the mutators on ActivateButtonAction never
   * notify anyone.
   */
  public void fireButtonsChangedEvent() {
    this.changedListener.onButtonsChanged();
  }

  public static interface Listener {
    void onButtonsChanged();
  }

  public static class ActivateButtonAction {

    private String name = "";

    private boolean enabled;

    private boolean visible;

    private ActionListener listener;

    /**
     * Uses the same "Close" label as a standalone close action, but with whatever listener is
     * passed here.
     */
    public void assignOk(ActionListener listener) {
      this.name = "Close";
      this.enabled = true;
      this.visible = true;
      this.listener = listener;
    }

    private void assignClose(boolean standalone, ActionListener listener) {
      this.name = standalone ? "Close" : "Open JRebel Configuration";
      this.enabled = true;
      this.visible = true;
      this.listener = listener;
    }

    public void assignActivateJRebel(ActionListener listener) {
      this.name = "Activate JRebel";
      this.enabled = true;
      this.visible = true;
      this.listener = listener;
    }

    public void assignExtendMyTrial(ActionListener listener) {
      this.name = "Contact us";
      this.enabled = true;
      this.visible = true;
      this.listener = listener;
    }

    public void assignBuyALicense(ActionListener actionListener) {
      this.name = "Buy a license";
      this.enabled = true;
      this.visible = true;
      this.listener = actionListener;
    }

    public void assignEnterALicense(ActionListener actionListener) {
      this.name = "Enter a license";
      this.enabled = true;
      this.visible = true;
      this.listener = actionListener;
    }

    public void assignChangeLicense(ActionListener actionListener) {
      this.name = "Change license";
      this.enabled = true;
      this.visible = true;
      this.listener = actionListener;
    }

    public void enable() {
      setEnabled(true);
    }

    public void disable() {
      setEnabled(false);
    }

    /**
     * Also forces the button visible, so enable or disable undoes an earlier hide.
     */
    public void setEnabled(boolean enabled) {
      this.visible = true;
      this.enabled = enabled;
    }

    /**
     * Leaves the label, enabled flag and listener untouched, so a later setEnabled brings the
     * button back with its previous label and listener.
     */
    public void hide() {
      this.visible = false;
    }

    public String getName() {
      return name;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public boolean isVisible() {
      return visible;
    }

    public ActionListener getListener() {
      return listener;
    }

  }

}
