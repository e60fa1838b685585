/*
 * Ties the global JRebel toggle to its registered IDE command id. The command itself does no work
 * when run: doit returns 0.
 */
package com.talnolio.jrebel.ide.jdev.config;

import oracle.ide.Ide;
import oracle.ide.controller.Command;

/**
 * Command for toggling JRebel globally on or off.
 */
public class EnableDisableJRebelCommand extends Command {

  private static final String ACTION_ID = "com.talnolio.jrebel.enableDisableJrebel";

  public EnableDisableJRebelCommand() {
    super(actionId());
  }

  @Override
  public int doit() {
    return 0;
  }

  /**
   * The superclass constructor needs this id. A missing registration therefore fails construction
   * with IllegalStateException instead of producing a command with an invalid id.
   */
  private static int actionId() {
    Integer cmdId = Ide.findCmdID(ACTION_ID);
    if (cmdId != null) {
      return cmdId.intValue();
    }
    else {
      throw new IllegalStateException("Action " + ACTION_ID + " not found.");
    }
  }
}
