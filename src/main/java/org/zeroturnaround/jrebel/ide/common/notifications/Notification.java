/*
 * Describes one user notification and when it may next be shown. It is built through the nested
 * Builder and handed to its UserNotifications context on send. The builder collects timing,
 * listeners, properties, a condition and link listeners. send then fixes the message producer,
 * builds the Notification once and registers it, and after that every guarded builder call throws.
 * Each Notification keeps a mutable nextShowTime, first set from the first-show delay and later
 * moved forward by restoreDelayTime; as a Delayed it reports due or not due from that time and is
 * ordered by it.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;

@SuppressWarnings("ALL")
public final class Notification implements Delayed {

  /**
   * Single-use builder; the setters other than addLinkListener check that send has not run, and
   * the millisecond setters clamp negative input to zero.
   */
  public static class Builder {
    private final UserNotifications context;
    /**
     * Generated per builder, so each sent notification gets a fresh random id, which send returns
     * and which equals and hashCode rely on.
     */
    private final String uid = UUID.randomUUID().toString();
    private final Repeat repeat;
    private final Area area;
    private final Level level;
    private final Properties properties = new Properties();
    /**
     * Flipped once by send through compareAndSet, so of two concurrent send calls only one creates
     * a notification and the other throws.
     */
    private final AtomicBoolean completed = new AtomicBoolean();

    private MessageProducer messageProducer;
    private UserNotificationCondition condition;
    /**
     * Defaults: first show after 1000 ms, repeats no sooner than 1000 ms apart, displayed for
     * 180000 ms (three minutes), fade-off from 30000 ms.
     */
    private long delayBeforeFirstShowInMilliseconds = 1000;
    private long delayBeforeRecurringShowInMilliseconds = 1000;
    private long timeToShowInMilliseconds = TimeUnit.MINUTES.toMillis(3);
    private long timeToStartFadeoff = TimeUnit.SECONDS.toMillis(30);
    private final List<UserNotificationEventListener> stateListeners = new ArrayList<UserNotificationEventListener>();
    /**
     * Guards the two presets, setUnavoidable and asShortNotification, so at most one of them can
     * be applied per builder.
     */
    private boolean isDisplayBehaviourSet = false;
    private NotificationType notificationType;
    /**
     * Keyed by the UID object here; the built notification re-keys the entries by their string
     * uid.
     */
    private final Map<NotificationLinkListener.UID, NotificationLinkListener> linkListenerMap = new HashMap<NotificationLinkListener.UID, NotificationLinkListener>();

    private Builder(@NotNull final UserNotifications context, final Repeat repeat, final Area area, final Level level) {
      this.context = context;
      // Null arguments fall back to ONCE and UNDEFINED, so the built notification never holds null
      // for these three fields.
      this.repeat = repeat == null ? Repeat.ONCE : repeat;
      this.area = area == null ? Area.UNDEFINED : area;
      this.level = level == null ? Level.UNDEFINED : level;
    }

    private void assertNotCompleted() {
      if (completed.get()) {
        throw new IllegalStateException("Builder already completed");
      }
    }

    private void assertDisplayBehaviourUninitialized() {
      if (isDisplayBehaviourSet) {
        throw new IllegalStateException("displayBehaviour is already set");
      }
    }

    public Builder immediate() {
      assertNotCompleted();
      setDelayBeforeFirstShow(0);
      return this;
    }

    public Builder setDelayBeforeFirstShow(long milliseconds) {
      assertNotCompleted();
      // Negative input is clamped, e.g. -500 becomes 0, which makes the notification due as soon
      // as it is built.
      delayBeforeFirstShowInMilliseconds = Math.max(0, milliseconds);
      return this;
    }

    public Builder setDelayBeforeRecurringShow(long milliseconds) {
      assertNotCompleted();
      delayBeforeRecurringShowInMilliseconds = Math.max(0, milliseconds);
      return this;
    }

    public Builder setTimeToShowInMilliseconds(long milliseconds) {
      assertNotCompleted();
      timeToShowInMilliseconds = Math.max(0, milliseconds);
      return this;
    }

    /**
     * <p>
     * Unavoidable notifications are hard to miss.
     * </p>
     * Sets the following config:
     * <pre>
     * setTimeToShowInMilliseconds(TimeUnit.MINUTES.toMillis(13));
     * setTimeToStartFadeoff(TimeUnit.MINUTES.toMillis(3));
     * setDelayBeforeRecurringShow(TimeUnit.HOURS.toMillis(3));
     * </pre>
     */
    public Builder setUnavoidable() {
      assertNotCompleted();
      // The check comes before the flag is set, so a second preset call throws without touching
      // the timings; the plain setters can still override the preset values afterwards.
      assertDisplayBehaviourUninitialized();
      isDisplayBehaviourSet = true;
      return setTimeToShowInMilliseconds(TimeUnit.MINUTES.toMillis(13))
              .setTimeToStartFadeoff(TimeUnit.MINUTES.toMillis(3))
              .setDelayBeforeRecurringShow(TimeUnit.HOURS.toMillis(3));
    }

    public Builder asShortNotification() {
      assertNotCompleted();
      assertDisplayBehaviourUninitialized();
      isDisplayBehaviourSet = true;
      // Only the display time changes, to 10000 ms; the fade-off and recurring delay keep their
      // current values.
      return setTimeToShowInMilliseconds(10_000);
    }

    public Builder setTimeToStartFadeoff(long milliseconds) {
      assertNotCompleted();
      timeToStartFadeoff = Math.max(0, milliseconds);
      return this;
    }

    public Builder addStateListener(@NotNull final UserNotificationEventListener listener) {
      assertNotCompleted();
      stateListeners.add(listener);
      return this;
    }

    public Builder setCondition(@NotNull final UserNotificationCondition condition) {
      assertNotCompleted();
      this.condition = condition;
      return this;
    }

    public Builder setMessage(@NotNull final MessageProducer producer) {
      assertNotCompleted();
      messageProducer = producer;
      return this;
    }

    public Builder addProperty(@NotNull final String key, @NotNull final String value) {
      assertNotCompleted();
      // A duplicate key is rejected rather than overwritten, so each property can be set once per
      // builder.
      if (properties.containsKey(key)) {
        throw new IllegalArgumentException("key '" + key + "' is already defined");
      }

      properties.setProperty(key, value);

      return this;
    }

    /**
     * Adds {@code linkListener} which will close this notification on click.
     * Convenience method for {@link #addLinkListener(NotificationLinkListener.UID, NotificationLinkListener, boolean)}
     *
     * @param uid uid of listener. You should not use listeners with the same uid, unless you want to overrun existing one.
     * @param linkListener listener, which will be called on notification link click
     * @return this builder
     */
    public Builder addLinkListener(@NotNull final NotificationLinkListener.UID uid, @NotNull final NotificationLinkListener linkListener) {
      return addLinkListener(uid, linkListener, true);
    }

    /**
     * Adds this {@code listener} for notification that will be shown
     *
     * @param uid uid of listener. You should not use listeners with the same uid, unless you want to overrun existing one.
     * @param listener listener, which will be called on notification link click
     * @param closeOnClick if {@code true} the notification, who produced the link, will be closed
     * @return this builder
     */
    public Builder addLinkListener(@NotNull final NotificationLinkListener.UID uid, @NotNull NotificationLinkListener listener, boolean closeOnClick) {
      // Wrapping in DoNotCloseOnClick is how the no-close choice is carried. The map stores the
      // wrapper, and a later put with an equal uid replaces the earlier listener.
      listener = closeOnClick ? listener : new NotificationLinkListener.DoNotCloseOnClick(listener);
      linkListenerMap.put(uid, listener);
      return this;
    }

    public Builder setType(final NotificationType notificationType) {
      assertNotCompleted();
      // The type can be set once; a second call throws even when it passes the same value.
      if (this.notificationType != null) {
        throw new IllegalStateException("NotificationType has already been set to " + this.notificationType);
      }

      this.notificationType = notificationType;
      return this;
    }

    public String send() {
      assertNotCompleted();
      // Both producers are checked before the builder is marked complete, so a failed send leaves
      // it open: the caller can set a message and send again.
      final MessageProducer defaultProducer = context.getDefaultMessageProducer();
      if (messageProducer == null && defaultProducer == null) {
        throw new IllegalStateException("There is not any defined message producer");
      }

      if (completed.compareAndSet(false, true)) {
        messageProducer = messageProducer == null ? defaultProducer : messageProducer;

        final Notification notification = new Notification(this);
        // The notification is registered with the context before its uid is returned to the
        // caller.
        context.addNotification(notification);
        return uid;
      }
      throw new IllegalStateException("Builder already completed");
    }
  }

  UserNotifications getContext() {
    return this.context;
  }

  /**
   * Reschedules from the current time. For example, a call at time t with the unavoidable
   * recurring delay of 10800000 ms makes the notification due at t+10800000.
   */
  void restoreDelayTime() {
    this.nextShowTime = System.currentTimeMillis() + delayBeforeRecurringShow;
  }

  private final String messageUID;
  private final Repeat repeat;
  private final Area area;
  private final Level level;
  private final MessageProducer messageProducer;
  private final AtomicInteger showCounter = new AtomicInteger(0);// it is thread-safe!
  private final UserNotificationCondition condition;
  private final UserNotificationEventListener[] stateListeners;
  private final Properties properties;
  private final long delayBeforeFirstShow;
  private final long delayBeforeRecurringShow;
  private final long timeToShowInMilliseconds;
  private final long timeToStartFadeoff;
  /**
   * The only mutable timing field. It is set at construction to the creation time plus the first
   * delay, and moved by restoreDelayTime; getDelay and compareTo both read it.
   */
  private long nextShowTime;
  private final NotificationType notificationType;
  private final UserNotifications context;
  private final Map<String, NotificationLinkListener> linkListenerMap = new HashMap<String, NotificationLinkListener>();

  private Notification(Builder builder) {
    // The listener list is copied into an array at build time, while the properties object is
    // shared with the builder, which send has already marked complete.
    this.stateListeners = builder.stateListeners.toArray(new UserNotificationEventListener[0]);
    this.condition = builder.condition;
    this.context = builder.context;
    this.messageUID = builder.uid;

    this.area = builder.area;
    this.repeat = builder.repeat;
    this.level = builder.level;

    this.messageProducer = builder.messageProducer;
    this.properties = builder.properties;

    this.delayBeforeFirstShow = builder.delayBeforeFirstShowInMilliseconds;
    this.delayBeforeRecurringShow = builder.delayBeforeRecurringShowInMilliseconds;
    this.timeToShowInMilliseconds = builder.timeToShowInMilliseconds;
    this.timeToStartFadeoff = builder.timeToStartFadeoff;
    // The clock starts here, inside send, so a first delay of 1000 ms means the notification is
    // due one second after send.
    this.nextShowTime = System.currentTimeMillis() + delayBeforeFirstShow;

    this.notificationType = builder.notificationType;

    // Re-keys each entry by the string from its UID object, so two UID objects with the same
    // string end up as one entry.
    for (Map.Entry<NotificationLinkListener.UID, NotificationLinkListener> entry : builder.linkListenerMap.entrySet()) {
      linkListenerMap.put(entry.getKey().getUid(), entry.getValue());
    }
  }

  public String getUID() {
    return this.messageUID;
  }

  public Repeat getRepeat() {
    return repeat;
  }

  public Area getArea() {
    return area;
  }

  public Level getLevel() {
    return level;
  }

  public long getDelayBeforeRecurringShowInMilliseconds() {
    return delayBeforeRecurringShow;
  }

  public long getTimeToShowInMilliseconds() {
    return timeToShowInMilliseconds;
  }

  public long getTimeToStartFadeoff() {
    return timeToStartFadeoff;
  }

  public String getProperty(String key) {
    return getProperty(key, null);
  }

  public String getProperty(@NotNull String key, String defaultValue) {
    return properties.getProperty(key, defaultValue);
  }

  public int getShowCounter() {
    return this.showCounter.get();
  }

  /**
   * Returns the value before incrementing, so the first call yields 0.
   */
  int incShowCounter() {
    return this.showCounter.getAndIncrement();
  }

  UserNotificationCondition getCondition() {
    return condition;
  }

  UserNotificationEventListener[] getStateListeners() {
    return stateListeners;
  }

  public String getMessage(boolean extendedVersion) {
    // The message is produced anew on every call rather than cached, with the context and this
    // notification passed to the producer.
    return this.messageProducer.produceMessage(context, this, extendedVersion);
  }

  public long getNextShowTime() {
    return nextShowTime;
  }

  public MessageProducer getMessageProducer() {
    return messageProducer;
  }

  public NotificationType getNotificationType() {
    return notificationType;
  }

  public Map<String, NotificationLinkListener> getLinkListenerMap() {
    return linkListenerMap;
  }

  static Builder makeBuilder(final UserNotifications notifications, final Repeat repeat, final Area part, final Level level) {
    return new Builder(notifications, repeat, part, level);
  }

  /**
   * Returns -1 in any unit once nextShowTime is reached, otherwise a fixed 300 ms converted to the
   * unit rather than the real remaining time. For example, a notification due in 5 s still reports
   * 300 ms (300000000 in nanoseconds).
   */
  @Override
  public long getDelay(@NotNull final TimeUnit unit) {
    final long result;
    final long now = System.currentTimeMillis();
    if (now >= nextShowTime) {
      result = -1;
    } else {
      // not due yet: ask the queue to check again shortly
      result = unit.convert(300, TimeUnit.MILLISECONDS);
    }
    return result;
  }

  @Override
  public int hashCode() {
    // Hashes the uid only; this stays consistent with equals, which also requires the same
    // producer instance.
    return this.messageUID.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    } else if (getClass() != obj.getClass()) {
      return false;
    } else {
      final Notification that = (Notification) obj;
      // The producer is compared by reference, so two notifications with the same uid but distinct
      // producer objects are unequal.
      return this.messageUID.equals(that.messageUID) && this.messageProducer == that.messageProducer;
    }
  }


  /**
   * Three-way comparison of longs without subtraction, so large differences cannot overflow.
   */
  private static int compare(long x, long y) {
    return (x < y) ? -1 : ((x == y) ? 0 : 1);
  }

  /**
   * Notifications are ordered by nextShowTime, earliest first; any other Delayed compares as
   * greater than this one.
   */
  @Override
  public int compareTo(@NotNull final Delayed obj) {
    int retval;
    if (this == obj) {
      retval = 0;
    } else if (obj instanceof Notification) {
      final Notification that = (Notification) obj;
      return compare(nextShowTime, that.nextShowTime);
    } else {
      retval = -1;
    }
    return retval;
  }

  @Override
  public String toString() {
    final StringBuilder result = new StringBuilder();
    result.append("Notification [").
            append("uid=").append(this.messageUID).append(", ").
            append("repeat=").append(this.repeat).append(", ").
            append("area=").append(this.area).append(", ").
            append("level=").append(this.level).append(", ").
            append("shown=").append(this.showCounter.get()).append(", ").
            append("firstDelay=").append(this.delayBeforeFirstShow).append(", ").
            append("recurringDelay=").append(this.delayBeforeRecurringShow).append(", ").
            append("payload=").append(this.messageProducer).append(", ").
            append("notificationType=").append(this.notificationType).append(", ").
            append("linkListenerMap=").append(this.linkListenerMap).
            append(']');
    return result.toString();
  }
}
