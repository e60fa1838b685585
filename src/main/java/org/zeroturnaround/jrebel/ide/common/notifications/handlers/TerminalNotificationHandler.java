package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

/**
 * Last in line: shows any notification that no other handler took (one without text has nothing to show).
 */
public class TerminalNotificationHandler extends AbstractHandler {

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    if (message.getMessage() != null) {
      showNotification(message, serverId);
    }
    return true;
  }

}
