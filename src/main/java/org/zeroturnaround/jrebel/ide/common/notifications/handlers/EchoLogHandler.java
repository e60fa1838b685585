/*
 * Takes LOG_ECHO messages that match on both type and subtype and prints them to the console only
 * when console logging is enabled; these messages return true even when nothing is printed.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

public class EchoLogHandler extends AbstractHandler {

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    if (isSameTypeAndSubtype(IDENotifications.IDENotificationType.LOG_ECHO, message)) {
      if(JRebelClientAdapter.getInstance().getClientSettings().isConsoleLogEnabled()) {
        logToConsole(message);
      }
      return true;
    }
    return false;
  }

}
