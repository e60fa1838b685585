/*
 * Callback that decides, given the notifications source, whether a notification is valid.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

public interface UserNotificationCondition {

  boolean isNotificationValid(UserNotifications source, Notification notification);

}
