/*
 * Defines an IDE command for the syncToRemote id; its doit performs no action and returns 0.
 */
package com.talnolio.jrebel.ide.jdev.remote;

import oracle.ide.Ide;
import oracle.ide.controller.Command;

public class SyncCommand extends Command
{
  private static final int COMMAND_ID = Ide.findCmdID("com.talnolio.jrebel.syncToRemote");

  public SyncCommand() {
    super(COMMAND_ID);
  }

  public int doit() throws Exception
  {
    return 0;
  }
}
