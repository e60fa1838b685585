/*
 * Pairs an IDE notification type with the action to run for it.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.IDENotifications;

public interface NotificationListener {
  @NotNull
  IDENotifications.IDENotificationType type();

  void run();
}
