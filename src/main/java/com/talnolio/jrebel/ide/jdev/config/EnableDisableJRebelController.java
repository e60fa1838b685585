package com.talnolio.jrebel.ide.jdev.config;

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
  private static volatile boolean jrebelEnabled = false;
  private final ImageIcon onIcon  = new ImageIcon(EnableDisableJRebelController.class.getResource("/icons/jrebel_toggle.png"));
  private final ImageIcon offIcon  = new ImageIcon(EnableDisableJRebelController.class.getResource("/icons/jrebel_toggle_disabled.png"));

  @Override
  public boolean update(final IdeAction ideAction, final Context context) {
    return true;
  }

  @Override
  public boolean handleEvent(final IdeAction ideAction, final Context context) {
    if (!ideAction.isToggle()) {
      ideAction.setState(!ideAction.getState()); //Force toggle.
    }
    if (ideAction.getState()) {
      consoleLog.info("Enabling JRebel");
      jrebelEnabled = true;
      ideAction.putValue(Action.LONG_DESCRIPTION, MsgProvider.getMsg("ide.toolbar.action.disable.jrebel"));
      ideAction.putValue(Action.NAME, MsgProvider.getMsg("ide.toolbar.action.disable.jrebel"));
      if (!ideAction.isToggle()) ideAction.putValue(Action.SMALL_ICON, onIcon);
    }
    else {
      consoleLog.info("Disabling JRebel");
      jrebelEnabled = false;
      ideAction.putValue(Action.LONG_DESCRIPTION, MsgProvider.getMsg("ide.toolbar.action.enable.jrebel"));
      ideAction.putValue(Action.NAME, MsgProvider.getMsg("ide.toolbar.action.enable.jrebel"));
      if (!ideAction.isToggle()) ideAction.putValue(Action.SMALL_ICON, offIcon);
    }
    return false;
  }

  public static boolean isJrebelEnabled() {
    return jrebelEnabled;
  }
}
