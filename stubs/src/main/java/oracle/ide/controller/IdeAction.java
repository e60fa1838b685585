// Stand-in for JDeveloper's API (oracle.ide.controller.IdeAction): an action that an extension declares in its
// manifest, with its controller and command. Invoked, a toggle action flips its state first; then the controller
// handles it, or else its command runs.
package oracle.ide.controller;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.log.LogManager;

public class IdeAction extends AbstractAction {

  private static final long serialVersionUID = 1L;
  private static final Map<Integer, IdeAction> actions = new ConcurrentHashMap<>();

  private final int cmdId;
  private final String actionId;
  private final boolean toggle;
  private final Class<? extends Command> commandClass;
  private volatile Controller controller;
  private volatile boolean state;

  private IdeAction(String actionId, String name, Icon icon, boolean toggle, Class<? extends Command> commandClass) {
    super(name, icon);
    this.cmdId = Ide.registerCmdID(actionId);
    this.actionId = actionId;
    this.toggle = toggle;
    this.commandClass = commandClass;
  }

  public static IdeAction find(int cmdId) {
    return actions.get(cmdId);
  }

  public boolean isToggle() {
    return toggle;
  }

  public boolean getState() {
    return state;
  }

  public void setState(boolean state) {
    this.state = state;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    performAction(Ide.getContext());
  }

  // ---- Stand-in only: what JDeveloper does itself ----

  /** Declares an action (from a manifest). */
  public static IdeAction register(String actionId, String name, Icon icon, boolean toggle,
                                   Class<? extends Command> commandClass) {
    IdeAction action = new IdeAction(actionId, name, icon, toggle, commandClass);
    actions.put(action.cmdId, action);
    return action;
  }

  public static Collection<IdeAction> all() {
    return actions.values();
  }

  public static void clear() {
    actions.clear();
  }

  public void setController(Controller controller) {
    this.controller = controller;
  }

  public String getActionId() {
    return actionId;
  }

  public int getCommandId() {
    return cmdId;
  }

  /** Asks the controller to update the action for a context (before a menu or toolbar shows it). */
  public void updateAction(Context context) {
    if (controller != null) {
      controller.update(this, context);
    }
  }

  public void performAction(Context context) {
    if (toggle) {
      state = !state;
    }
    try {
      if (controller == null || !controller.handleEvent(this, context)) {
        if (commandClass != null) {
          java.lang.reflect.Constructor<? extends Command> c = commandClass.getDeclaredConstructor();
          c.setAccessible(true);
          c.newInstance().doit();
        }
      }
    } catch (Exception e) {
      LogManager.getLogManager().getMsgPage().log("Action " + actionId + " failed: " + e);
      throw new IllegalStateException("Action " + actionId + " failed", e);
    }
    updateAction(context);
  }
}
