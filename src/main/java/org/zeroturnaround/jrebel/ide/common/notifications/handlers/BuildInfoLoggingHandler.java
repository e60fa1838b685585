/*
 * Writes BUILD_INFO_CONSOLE_MESSAGE notifications to the console log instead of showing them and
 * returns true for that type; for any other type it returns false.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

public class BuildInfoLoggingHandler extends AbstractHandler {

  private final Log consoleLog = ConsoleLog.getInstance(BuildInfoLoggingHandler.class);

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    if (isSameType(IDENotifications.IDENotificationType.BUILD_INFO_CONSOLE_MESSAGE, message)) {

      consoleLog.info(message.getMessage());

      return true;
    }
    return false;
  }
}
