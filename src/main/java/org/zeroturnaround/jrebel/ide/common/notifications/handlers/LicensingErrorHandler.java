/*
 * Only logs LICENSING_ERROR messages to the console and returns true for them; no notification is
 * shown for this type.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

public class LicensingErrorHandler extends AbstractHandler {

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    if (isSameType(IDENotifications.IDENotificationType.LICENSING_ERROR, message)) {
      logToConsole(message);
      return true;
    }
    return false;
  }

}
