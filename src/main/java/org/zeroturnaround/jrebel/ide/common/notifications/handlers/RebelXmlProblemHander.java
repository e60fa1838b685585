/*
 * Reacts to messages of type "rebelXmlError". The first one this handler instance sees becomes a
 * notification that points at the JRebel Console. Every one, first or not, is logged to the
 * console and returns true.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RebelXmlProblemHander extends AbstractHandler {

  private final AtomicBoolean hasShownFirstRebelXmlNotification = new AtomicBoolean(false);

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    if ("rebelXmlError".equals(message.getType())) {

      // compareAndSet flips the flag once, so only the first rebelXmlError is ever considered for
      // display.
      if (hasShownFirstRebelXmlNotification.compareAndSet(false, true)) {
        showFirstRebelXmlIssueNotification(message, serverId);
      }

      logToConsole(message);

      return true;
    }
    return false;
  }

  /**
   * The template's %s is filled with "Errors" or "Warnings". For example, an ERROR message gives
   * "Errors occurred while reading rebel.xml. Check JRebel Console for details." plus the opt-out
   * link, under the title "Errors in rebel.xml". A first message at any other level shows nothing,
   * although the one-time flag is already set.
   */
  private void showFirstRebelXmlIssueNotification(@NotNull NotificationMessage ideMessage, String serverId) {
    NotificationType notificationType = NotificationType.REBEL_XML_ERROR;

    StringBuilder sb = new StringBuilder();
    sb.append("%s occurred while reading rebel.xml. Check ")
      .append(HtmlUtils.link("openJRebelConsole", "JRebel Console"))
      .append(" for details.<br /><br />")
      .append(HtmlUtils.link(notificationType.command, "Don't show this again"));

    if (ideMessage.getLevel() == Level.ERROR) {
      showNotification(Level.ERROR,
                       new HtmlMessageProducer("Errors in rebel.xml", String.format(sb.toString(), "Errors")),
                       notificationType,
                       serverId);
    }
    else if (ideMessage.getLevel() == Level.WARNING) {
      showNotification(Level.WARNING,
                       new HtmlMessageProducer("Problems in rebel.xml", String.format(sb.toString(), "Warnings")),
                       notificationType,
                       serverId);
    }
  }

}
