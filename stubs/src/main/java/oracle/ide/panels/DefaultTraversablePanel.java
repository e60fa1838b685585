// Stand-in for JDeveloper's API (oracle.ide.panels.DefaultTraversablePanel): a settings page; onEntry when it
// opens, onExit when the dialog is confirmed.
package oracle.ide.panels;

import javax.swing.JPanel;

public class DefaultTraversablePanel extends JPanel {

  private static final long serialVersionUID = 1L;

  public void onEntry(TraversableContext tc) {
  }

  public void onExit(TraversableContext tc) {
  }
}
