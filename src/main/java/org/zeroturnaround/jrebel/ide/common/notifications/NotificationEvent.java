package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Determines a notification event that occurs to the notification.
 */
public enum NotificationEvent {
  /**
   * Reordering these constants changes their ordinal() and compareTo() results.
   */
  PLACED_TO_QUEUE,
  SHOWN,
  REMOVED
}
