package com.talnolio.jrebel.ide.jdev.whatsnew;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import oracle.ide.Ide;

/**
 * What's new in this version of the add-in; shown once after an update (see JDevIdeListener).
 */
public class WhatsNewDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  /** Raised when the text below changes, so that the dialog shows again once. */
  public static final int VERSION = 1;

  private static final String TEXT = "<html><h2>What's new in JRebel for JDeveloper</h2><ul>"
      + "<li>Remote server support (experimental): sync projects to a JRebel remote server,"
      + " set up in Project Properties &gt; JRebel.</li>"
      + "<li>Debugger integration, enabled in Preferences &gt; JRebel.</li>"
      + "<li>Enable JRebel per project from the project's JRebel context menu.</li>"
      + "</ul></html>";

  public WhatsNewDialog() {
    super(Ide.getMainWindow(), "JRebel: What's new", false);
    JLabel text = new JLabel(TEXT);
    text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    JButton close = new JButton("Close");
    close.addActionListener(e -> dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(close);
    add(text, BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(close);
    pack();
  }

  public void showDialog() {
    setLocationRelativeTo(getOwner());
    setVisible(true);
  }
}
