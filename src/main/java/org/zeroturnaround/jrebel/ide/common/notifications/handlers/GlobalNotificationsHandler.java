/*
 * A process-wide singleton that forwards every message to one RegisteredListenersHandler.
 * Listeners added or removed here are the ones that handle consults, and its result is whatever
 * that handler returns.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.jrebel.ide.common.notifications.NotificationListener;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

public class GlobalNotificationsHandler implements NotificationHandler {

  /**
   * The instance is created eagerly when the class loads.
   */
  private static final GlobalNotificationsHandler INSTANCE = new GlobalNotificationsHandler();

  private final RegisteredListenersHandler registeredListenersHandler = new RegisteredListenersHandler();

  public static GlobalNotificationsHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    return registeredListenersHandler.handle(message, serverId);
  }

  public void addListener(NotificationListener listener) {
    registeredListenersHandler.addListener(listener);
  }

  public void removeListener(NotificationListener listener) {
    registeredListenersHandler.removeListener(listener);
  }

}
