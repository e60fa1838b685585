package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

/**
 * Last in line: shows any notification that no other handler took.
 */
public class TerminalNotificationHandler extends AbstractHandler {

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    showNotification(message, serverId);
    return true;
  }

}
