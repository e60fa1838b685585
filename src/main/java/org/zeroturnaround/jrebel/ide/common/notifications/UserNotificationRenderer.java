/*
 * Callback that displays a given notification for the notifications source.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

public interface UserNotificationRenderer {

  void renderNotification(UserNotifications source, Notification notification);

}
