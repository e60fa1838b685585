package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.jrebel.ide.common.notifications.producers.StandardMessageProducerFactory;

/**
 * Reusable class that allows to draw some looped notifications.
 * 
 * @see UserNotifications
 */
public abstract class Looper implements UserNotificationEventListener, UserNotificationCondition {

  private static final long serialVersionUID = -2024443585020966949L;

  private final AtomicBoolean deactivated = new AtomicBoolean(false);

  private final long delay;

  /**
   * Creates a new timer.
   * 
   * @param eventDelay the delay between events (since notification was removed from UI)
   * @param delayBeforeFirstEvent the delay before the first event is triggered
   */
  public Looper(long eventDelay, long delayBeforeFirstEvent) {
    this.delay = Math.max(0, eventDelay);
    makeTimerNotification(Math.max(0, delayBeforeFirstEvent));
  }

  /**
   * Called on timer event.
   * 
   * @param source the notification source
   */
  public abstract void onTimer(UserNotifications source);

  /**
   * Deactivates this timer. If current timer is already deactivated an exception will be thrown.
   */
  public void deactivate() {

    if (!this.deactivated.compareAndSet(false, true)) {
      throw new IllegalStateException("Already deactivated");
    }

  }

  public boolean isActive() {
    return !this.deactivated.get();
  }

  /**
   * Creates a new timer notification.
   * 
   * @param delay the delay
   */
  private void makeTimerNotification(long delay) {
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.UNDEFINED, Level.UNDEFINED)
        .addStateListener(this)
        .setCondition(this)
        .setMessage(StandardMessageProducerFactory.asString("__LOOPER__:" + getClass().getName()))
        .setDelayBeforeFirstShow(delay)
        .send();
  }

  @Override
  public final void onNotificationEvent(final NotificationEvent event, final UserNotifications source,
      final Notification notification) {

    if ((event == NotificationEvent.REMOVED) && !this.deactivated.get()) {
      makeTimerNotification(this.delay);
    }

  }

  @Override
  public final boolean isNotificationValid(final UserNotifications source, final Notification notification) {
    onTimer(source);
    // We don't need this notification anymore
    return false;
  }

}
