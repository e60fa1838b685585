/*
 * Dispatches each incoming message to every registered listener whose type and subtype match it.
 * Each match runs asynchronously on the shared scheduler's executor, and the message is always
 * reported as not handled.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationListener;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

public class RegisteredListenersHandler extends AbstractHandler {

  /**
   * The copy-on-write list lets listeners be added or removed while handle is iterating, and a
   * running loop keeps the snapshot it started with.
   */
  private final List<NotificationListener> listeners = new CopyOnWriteArrayList<>();

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    for (NotificationListener listener : listeners) {
      if (isSameTypeAndSubtype(listener.type(), message)) {
        // Listeners run on the executor, so handle returns without waiting for them.
        SharedScheduler
          .getExecutor()
          .execute(listener::run);
      }
    }
    return false;
  }

  /**
   * Adding the same listener twice makes it run twice per matching message.
   */
  public void addListener(NotificationListener listener) {
    listeners.add(listener);
  }

  public void removeListener(NotificationListener listener) {
    listeners.remove(listener);
  }

}
