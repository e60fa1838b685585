// Stand-in for JDeveloper's API (oracle.ide.navigator.NavigatorManager): the workspace navigator, whose context
// menu (on a project) holds the items the manifests declare plus what the context-menu listeners add.
package oracle.ide.navigator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.ide.Context;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.IdeAction;

public final class NavigatorManager {

  private static volatile NavigatorManager workspaceNavigator = new NavigatorManager();

  private final List<ContextMenuListener> listeners = new CopyOnWriteArrayList<>();
  private final List<IdeAction> declaredItems = new CopyOnWriteArrayList<>();

  public static NavigatorManager getWorkspaceNavigatorManager() {
    return workspaceNavigator;
  }

  public void addContextMenuListener(ContextMenuListener listener, Object filter) {
    listeners.add(listener);
  }

  // ---- Stand-in only: what JDeveloper does itself ----

  public void addDeclaredItem(IdeAction action) {
    declaredItems.add(action);
  }

  /** The context menu of a selection in the navigator, as it shows. */
  public ContextMenu showContextMenu(Context context) {
    ContextMenu menu = new ContextMenu(context);
    float weight = 0f;
    for (IdeAction action : declaredItems) {
      menu.add(menu.createMenuItem(action), weight++);
    }
    for (ContextMenuListener l : listeners) {
      l.menuWillShow(menu);
    }
    return menu;
  }

  public void hideContextMenu(ContextMenu menu) {
    for (ContextMenuListener l : listeners) {
      l.menuWillHide(menu);
    }
  }

  public static void reset() {
    workspaceNavigator = new NavigatorManager();
  }
}
