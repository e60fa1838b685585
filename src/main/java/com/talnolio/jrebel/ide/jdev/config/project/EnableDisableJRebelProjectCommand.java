/*
 * Ties the per-project JRebel enable/disable action to its registered IDE command id. doit does no
 * work and returns 0.
 */
package com.talnolio.jrebel.ide.jdev.config.project;

import oracle.ide.Ide;
import oracle.ide.controller.Command;

public class EnableDisableJRebelProjectCommand extends Command {

  private static final String ACTION_ID = "com.talnolio.jrebel.enableDisableJRebelProject";

  public EnableDisableJRebelProjectCommand() {
    super(actionId());
  }

  @Override
  public int doit() {
    return 0;
  }

  /**
   * Public, so the context menu code can look up the same action. An unregistered id throws
   * IllegalStateException.
   */
  public static int actionId() {
    Integer cmdId = Ide.findCmdID(ACTION_ID);
    if (cmdId!=null) {
      return cmdId.intValue();
    }
    else {
      throw new IllegalStateException("Action "+ ACTION_ID + " not found.");
    }
  }

}
