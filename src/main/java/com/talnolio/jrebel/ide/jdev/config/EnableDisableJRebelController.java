/*
 * Drives the global JRebel on/off action from the stored IDE preference. update copies the
 * preference into the action's state and label. handleEvent sets the preference from the action's
 * state and then relabels. Both read and write the same flag through
 * ConfigurationUtil.getRebelIdePreferences(). showState picks the label text from the state and
 * swaps the icon only for non-toggle actions.
 */
package com.talnolio.jrebel.ide.jdev.config;

import com.talnolio.jrebel.ide.jdev.config.util.ConfigurationUtil;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;
import com.talnolio.jrebel.ide.jdev.util.MsgProvider;

import javax.swing.Action;
import javax.swing.ImageIcon;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.extension.RegisteredByExtension;

@RegisteredByExtension("com.talnolio.jrebel")
public final class EnableDisableJRebelController implements Controller  {

  private final static JRebelConsole consoleLog = JRebelConsole.getInstance();
  private final ImageIcon onIcon  = new ImageIcon(EnableDisableJRebelController.class.getResource("/icons/jrebel_toggle.png"));
  private final ImageIcon offIcon  = new ImageIcon(EnableDisableJRebelController.class.getResource("/icons/jrebel_toggle_disabled.png"));

  @Override
  public boolean update(final IdeAction ideAction, final Context context) {
    ideAction.setState(isJrebelEnabled());
    showState(ideAction);
    return true;
  }

  @Override
  public boolean handleEvent(final IdeAction ideAction, final Context context) {
    // A non-toggle action's state is set here to the inverse of the stored flag. For example, a
    // stored true gives state false, and the else branch then writes false. A toggle action's
    // current state is used as it is.
    if (!ideAction.isToggle()) {
      ideAction.setState(!isJrebelEnabled()); //Force toggle.
    }
    if (ideAction.getState()) {
      consoleLog.info("Enabling JRebel");
      ConfigurationUtil.getRebelIdePreferences().setJrebelEnabled(true);
    }
    else {
      consoleLog.info("Disabling JRebel");
      ConfigurationUtil.getRebelIdePreferences().setJrebelEnabled(false);
    }
    showState(ideAction);
    return false;
  }

  /**
   * The label offers the opposite of the current state, so "disable" is shown while enabled.
   * Toggle actions keep whatever icon they already have.
   */
  private void showState(final IdeAction ideAction) {
    if (ideAction.getState()) {
      ideAction.putValue(Action.LONG_DESCRIPTION, MsgProvider.getMsg("ide.toolbar.action.disable.jrebel"));
      ideAction.putValue(Action.NAME, MsgProvider.getMsg("ide.toolbar.action.disable.jrebel"));
      if (!ideAction.isToggle()) ideAction.putValue(Action.SMALL_ICON, onIcon);
    }
    else {
      ideAction.putValue(Action.LONG_DESCRIPTION, MsgProvider.getMsg("ide.toolbar.action.enable.jrebel"));
      ideAction.putValue(Action.NAME, MsgProvider.getMsg("ide.toolbar.action.enable.jrebel"));
      if (!ideAction.isToggle()) ideAction.putValue(Action.SMALL_ICON, offIcon);
    }
  }

  /**
   * Static, so other classes such as RebelJavaOptionProvider can read the flag without a
   * controller instance.
   */
  public static boolean isJrebelEnabled() {
    return ConfigurationUtil.getRebelIdePreferences().isJrebelEnabled();
  }
}
