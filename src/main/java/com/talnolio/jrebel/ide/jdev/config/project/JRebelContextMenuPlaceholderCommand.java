package com.talnolio.jrebel.ide.jdev.config.project;

import oracle.ide.Ide;
import oracle.ide.controller.Command;

/**
 * Placeholder command whose menu item is replaced by the JRebel context menu.
 */
public class JRebelContextMenuPlaceholderCommand extends Command {

  private static final String ACTION_ID = "com.talnolio.jrebel.projectContextMenuPlaceholder";

  public JRebelContextMenuPlaceholderCommand() {
    super(actionId());
  }

  @Override
  public int doit() {
    return 0;
  }

  public static Integer actionId() {
    return Ide.findCmdID(ACTION_ID);
  }

}
