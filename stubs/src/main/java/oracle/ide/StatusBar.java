// Stand-in for JDeveloper's API (the IDE's status bar): its tray of small components.
package oracle.ide;

import javax.swing.JComponent;
import javax.swing.JToolBar;

public final class StatusBar {

  private final JToolBar toolbar = new JToolBar();

  StatusBar() {
    toolbar.setFloatable(false);
  }

  public JComponent getToolbar() {
    return toolbar;
  }
}
