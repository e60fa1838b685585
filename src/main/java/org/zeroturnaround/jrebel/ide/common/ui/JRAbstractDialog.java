/*
 * Base Swing dialog that binds the Escape key to the overridable onESCKeyPressing hook, whichever
 * component in the dialog holds focus. The constructors only pass owner, title and modality to
 * JDialog, and the dialog is non-modal unless modal is passed as true. Subclasses override the
 * hook to react to Escape.
 */
package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public abstract class JRAbstractDialog extends JDialog {

  private static final long serialVersionUID = -3783620168993276942L;

  public JRAbstractDialog() {
    // The cast picks the Frame constructor; a bare null would be ambiguous between the Frame and
    // Dialog overloads.
    this((JFrame)null, false);
  }

  public JRAbstractDialog(Frame owner) {
    this(owner, false);
  }

  public JRAbstractDialog(Frame owner, boolean modal) {
    super(owner, modal);
  }

  public JRAbstractDialog(Dialog owner) {
    this(owner, "", false);
  }

  public JRAbstractDialog(Dialog owner, boolean modal) {
    this(owner, "", modal);
  }

  public JRAbstractDialog(Dialog owner, String title) {
    this(owner, title, false);
  }

  public JRAbstractDialog(Dialog owner, String title, boolean modal) {
    super(owner, title, modal);
  }

  public JRAbstractDialog(Window owner) {
    this(owner, null);
  }

  public JRAbstractDialog(Window owner, String title) {
    super(owner, title);
  }

  @Override
  protected JRootPane createRootPane() {
    JRootPane theRootPane = new JRootPane();

    KeyStroke stroke = KeyStroke.getKeyStroke("ESCAPE");

    Action actionListener = new AbstractAction() {

      private static final long serialVersionUID = -5146963643723382861L;

      @Override
      public void actionPerformed(ActionEvent e) {
        onESCKeyPressing(e);
      }
    };

    // WHEN_IN_FOCUSED_WINDOW makes Escape fire whichever child component currently holds focus.
    InputMap inputMap = theRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    inputMap.put(stroke, "ESCAPE");
    theRootPane.getActionMap().put("ESCAPE", actionListener);

    return theRootPane;
  }

  /**
   * Empty by default, so Escape does nothing unless a subclass overrides this.
   */
  public void onESCKeyPressing(ActionEvent e) {

  }
}
