// Stand-in for JDeveloper's API (oracle.ide.controller.ContextMenu): a context menu being built for a context;
// its items are ordered by weight.
package oracle.ide.controller;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import oracle.ide.Context;

public final class ContextMenu {

  private static final String WEIGHT = "weight";

  private final Context context;
  private final JPopupMenu popup = new JPopupMenu();

  /** Stand-in only. */
  public ContextMenu(Context context) {
    this.context = context;
  }

  public JPopupMenu getGUI(boolean create) {
    return popup;
  }

  /** Stand-in only. */
  public Context getContext() {
    return context;
  }

  /** The item (searched in submenus too) of the action with that command id, or null. */
  public Component getChildById(Component gui, int cmdId) {
    Component[] children = gui instanceof JMenu ? ((JMenu) gui).getMenuComponents()
        : ((java.awt.Container) gui).getComponents();
    for (Component c : children) {
      if (c instanceof JMenuItem && ((JMenuItem) c).getAction() instanceof IdeAction
          && ((IdeAction) ((JMenuItem) c).getAction()).getCommandId() == cmdId) {
        return c;
      }
      if (c instanceof JMenu) {
        Component found = getChildById(c, cmdId);
        if (found != null) return found;
      }
    }
    return null;
  }

  public void remove(Component component) {
    popup.remove(component);
  }

  public JMenu createMenu(String label, float weight) {
    return new JMenu(label);
  }

  public JMenuItem createMenuItem(IdeAction action) {
    action.updateAction(context);
    return new JMenuItem(action);
  }

  public void add(JMenu menu, float weight) {
    add((JMenuItem) menu, weight);
  }

  /** Stand-in only: an item at its weight. */
  public void add(JMenuItem item, float weight) {
    item.putClientProperty(WEIGHT, weight);
    int index = 0;
    for (Component c : popup.getComponents()) {
      Object w = c instanceof JComponent ? ((JComponent) c).getClientProperty(WEIGHT) : null;
      if (w instanceof Float && (Float) w > weight) break;
      index++;
    }
    popup.insert(item, index);
  }
}
