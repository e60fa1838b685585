/*
 * Shows the first UPDATE message as a notification with a "Don't show this again" link and
 * swallows every later one.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class NewStableAgentAvailableHandler extends AbstractHandler {

  private final AtomicBoolean hasShownFirstNewStableAgentAvailableNotification = new AtomicBoolean(false);

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    if (isSameType(IDENotifications.IDENotificationType.UPDATE, message)) {
      // compareAndSet lets only the first caller win, even under concurrent messages, and the flag
      // belongs to this handler instance. Later UPDATE messages still return true, so they are
      // consumed without being shown.
      if (hasShownFirstNewStableAgentAvailableNotification.compareAndSet(false, true)) {
        showUpdateAgentNotification(message, serverId);
      }
      return true;
    }
    return false;
  }

  /**
   * The body is the original text, two line breaks and then a link carrying the
   * NEW_STABLE_AGENT_VERSION_AVAILABLE command. It is shown under that type with the message's own
   * title and level.
   */
  private void showUpdateAgentNotification(@NotNull NotificationMessage ideMessage, String serverId) {
    String dontShowAgain = HtmlUtils.link(NotificationType.NEW_STABLE_AGENT_VERSION_AVAILABLE.command,
                                          "Don't show this again");
    String body = String.format("%s<br /><br />%s", ideMessage.getMessage(), dontShowAgain);
    HtmlMessageProducer producer = new HtmlMessageProducer(ideMessage.getTitle(), body);
    showNotification(ideMessage.getLevel(),
                     producer,
                     NotificationType.NEW_STABLE_AGENT_VERSION_AVAILABLE,
                     serverId);
  }

}
