/*
 * Holds the shared steps for notification handlers. It matches incoming messages against IDE
 * notification types, shows messages as one-time core notifications tagged with the server id, and
 * logs them to the console at their own level. Every popup path funnels into the five-argument
 * showNotification, which builds and sends the notification through UserNotifications.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationCondition;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public abstract class AbstractHandler implements NotificationHandler {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(AbstractHandler.class);

  private static final int MAX_CHARS_IN_TEXT = 70;

  boolean isSameType(IDENotifications.IDENotificationType type, NotificationMessage message) {
    // A message whose type is null never matches, because the comparison calls equals on
    // type.name.
    return type.name.equals(message.getType());
  }

  boolean isSameTypeAndSubtype(IDENotifications.IDENotificationType type, NotificationMessage message) {
    if (!isSameType(type, message)) {
      return false;
    }
    // The subtype comparison is null-safe, so a type with no subtype matches a message with no
    // subtype.
    return StringUtils.equals(type.subtype, message.getSubType());
  }

  void showNotification(@NotNull NotificationMessage ideMessage, String serverId) {
    // Only the title is shortened, to at most 70 characters, and the body is passed unchanged. No
    // NotificationType is given, so null is passed on.
    String fixedTitle = org.zeroturnaround.jrebel.ide.common.utils.StringUtils.ellipsify(ideMessage.getTitle(), MAX_CHARS_IN_TEXT);
    MessageProducer producer = new HtmlMessageProducer(fixedTitle, ideMessage.getMessage());
    showNotification(ideMessage.getLevel(), producer, null, serverId);
  }

  void showNotification(Level level,
                        MessageProducer producer,
                        NotificationType type,
                        String serverId) {
    // The default condition accepts every source and notification, so nothing is filtered out.
    showNotification(level, producer, type, serverId, (source, notification) -> true);
  }

  void showNotification(Level level,
                        MessageProducer producer,
                        NotificationType type,
                        String serverId,
                        @NotNull UserNotificationCondition condition) {
    // The notification is shown once and immediately in the core area. The server id is attached
    // as the property "notificationServerId", even when it is null.
    UserNotifications
      .getInstance()
      .startNotification(Repeat.ONCE, Area.CORE, level)
      .setMessage(producer)
      .immediate()
      .setType(type)
      .addProperty("notificationServerId", serverId)
      .setCondition(condition)
      .send();
  }

  void logToConsole(@NotNull NotificationMessage ideMessage) {
    // Runs of line breaks become one space so the entry fits on one log line, for example "a\n\nb"
    // becomes "a b".
    String message = ideMessage.getMessage().replaceAll("\\n+", " ");
    switch (ideMessage.getLevel()) {
      // OFF writes nothing. Any level not listed below falls through to debug.
      case OFF:
        break;
      case ERROR:
        consoleLog.error("{}: {}", ideMessage.getTitle(), message);
        break;
      case WARNING:
        consoleLog.warn("{}: {}", ideMessage.getTitle(), message);
        break;
      case INFO:
        consoleLog.info("{}: {}", ideMessage.getTitle(), message);
        break;
      default:
        consoleLog.debug("{}: {}", ideMessage.getTitle(), message);
        break;
    }
  }

}
