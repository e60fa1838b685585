/*
 * Handlers get a message with its server id and return true when they recognized it.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

public interface NotificationHandler {
  boolean handle(NotificationMessage message, String serverId);
}
