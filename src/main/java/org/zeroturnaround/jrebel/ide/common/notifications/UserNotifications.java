/*
 * Queues user notifications and shows them through registered renderers on one background thread.
 * addNotification filters each notification, puts it in a DelayQueue and starts a task that every
 * 100 ms drains the entries that are due. For each drained entry the processor checks its
 * condition, marks promotion links as shown, calls every renderer and fires SHOWN, then re-queues
 * it or fires REMOVED. Link listeners of queued notifications go into a shared map that
 * getLinkClickListener reads, and reset and stop clear this shared state.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;

public class UserNotifications {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(UserNotifications.class);

  /**
   * The holder class makes the singleton lazy: INSTANCE, and with it the executor thread, is
   * created on the first getInstance call, and class initialisation makes this thread-safe.
   */
  private static final class UserNotificationInstanceHolder {
    private static final UserNotifications INSTANCE = new UserNotifications();
  }

  private final List<UserNotificationRenderer> notificationRenders = new CopyOnWriteArrayList<UserNotificationRenderer>();

  /**
   * A DelayQueue hands out a notification only after its delay expires, so drainTo skips entries
   * that are not yet due, while toArray in findNotificationForUID sees due and pending entries
   * alike.
   */
  private final BlockingQueue<Notification> insideQueue = new DelayQueue<Notification>();

  private final ScheduledExecutorService queueExecutor = ExecutorUtil
    .newSingleThreadExecutor("rebel-notifications-queue-%d");

  /**
   * A null value means no processor task is scheduled, and reset sets it back to null.
   */
  private final AtomicReference<ScheduledFuture<?>> taskHolder = new AtomicReference<ScheduledFuture<?>>(null);

  private final AtomicReference<MessageProducer> defaultMessageProducer = new AtomicReference<MessageProducer>();

  /**
   * Listeners are keyed by link UID and merged in as each notification is queued, with a later UID
   * replacing an earlier one; only reset removes them.
   */
  private final Map<String, NotificationLinkListener> linkClickListenerMap = new ConcurrentHashMap<String, NotificationLinkListener>();

  private final class InsideQueueProcessor implements Runnable {
    private final UserNotifications context;

    private InsideQueueProcessor(UserNotifications context) {
      this.context = context;
    }

    @Override
    public void run() {
      List<Notification> list = new ArrayList<Notification>();
      // drainTo takes only expired entries into a separate list, so recurring ones re-queued
      // during this loop are not processed again in the same run.
      insideQueue.drainTo(list);
      for (Notification notification : list) {
        fireNotificationListeners(notification);
      }
    }

    /**
     * With no renderer registered the notification goes back to the queue unshown and waits for a
     * renderer to appear. If its condition rejects it, it is dropped with REMOVED. Otherwise it is
     * shown and is re-queued only when it is RECURRING.
     */
    private void fireNotificationListeners(@NotNull Notification notification) {
      boolean mustBePlacedBack = false;
      if (notificationRenders.isEmpty()) {
        mustBePlacedBack = true;
      }
      else if (isNotificationValid(notification)) {
        processTrackingUrl(notification.getMessage(true));

        renderNotification(notification);
        fireEvent(NotificationEvent.SHOWN, notification);
        mustBePlacedBack = (notification.getRepeat() == Repeat.RECURRING);
      }

      if (mustBePlacedBack) {
        notification.restoreDelayTime();
        // Re-queueing goes through addNotification, so the enabled setting, the blocked types and
        // the context are checked again and PLACED_TO_QUEUE fires again. A notification that now
        // fails a check leaves the queue without a REMOVED event.
        addNotification(notification);
      }
      else {
        fireEvent(NotificationEvent.REMOVED, notification);
      }
    }

    private void renderNotification(@NotNull Notification notification) {
      for (UserNotificationRenderer l : notificationRenders) {
        log.trace("Rendering notification with: '{}', notification: '{}' ", l, notification);
        try {
          l.renderNotification(context, notification);
        }
        catch (Exception ex) {
          log.warn("Listener render error: {}", l, ex);
        }
      }
    }

    private void fireEvent(@NotNull NotificationEvent type, @NotNull Notification notification) {
      for (UserNotificationEventListener l : notification.getStateListeners()) {
        try {
          l.onNotificationEvent(type, context, notification);
        }
        catch (Exception ex) {
          log.warn("Listener on{} error: {}", type, l, ex);
        }
      }
    }

    private boolean isNotificationValid(@NotNull Notification notification) {
      return notification.getCondition() == null ||
        notification.getCondition().isNotificationValid(context, notification);
    }

  }

  private UserNotifications() {
    log.debug("Created new notification service: {}", this);
  }

  @NotNull
  public static UserNotifications getInstance() {
    return UserNotificationInstanceHolder.INSTANCE;
  }

  public void setDefaultMessageProducer(MessageProducer producer) {
    this.defaultMessageProducer.set(producer);
  }

  @Nullable
  public MessageProducer getDefaultMessageProducer() {
    return this.defaultMessageProducer.get();
  }

  @Nullable
  public Notification findNotificationForUID(@NotNull String notificationUID) {
    // The loop returns the first match from a snapshot, or null. Entries drained for processing at
    // that moment are not in the queue and so are not found.
    for (Object n : insideQueue.toArray()) {
      Notification notify = (Notification) n;
      if (notify.getUID().equals(notificationUID)) {
        return notify;
      }
    }
    return null;
  }

  public NotificationLinkListener getLinkClickListener(String linkUid) {
    return this.linkClickListenerMap.get(linkUid);
  }

  @NotNull
  public Notification.Builder startNotification(@NotNull Repeat repeat, @NotNull Area area, @NotNull Level level) {
    return Notification.makeBuilder(this, repeat, area, level);
  }

  void addNotification(@NotNull final Notification notification) {
    if (!JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled()) {
      return;
    }

    if (NotificationPermissions.isBlockedNotification(notification.getNotificationType())) {
      log.debug("Cannot show {} as it's blocked", notification);
      return;
    }

    if (this != notification.getContext()) {
      log.warn("Notification coming from different context?");
      return;
    }

    try {
      if (insideQueue.add(notification)) {
        log.trace("Adding notification to queue: {}", notification);
        this.linkClickListenerMap.putAll(notification.getLinkListenerMap());
        notifyListeners(NotificationEvent.PLACED_TO_QUEUE, notification);
      }
      else {
        log.warn("Notification queue rejected: {}", notification);
      }
    }
    finally {
      // The finally block starts the processor even if queueing throws, so anything already queued
      // still gets drained.
      startNotificationProcessing();
    }

  }

  private void notifyListeners(@NotNull NotificationEvent type, @NotNull Notification notification) {
    for (UserNotificationEventListener l : notification.getStateListeners()) {
      try {
        l.onNotificationEvent(type, this, notification);
      }
      catch (Exception e) {
        log.warn("Listener on{} error: {}", type, l, e);
      }
    }
  }

  /**
   * Two callers can both pass the null check and schedule a task. compareAndSet lets one of them
   * win, and the loser cancels its own future. The first run comes 100 ms after scheduling, and
   * each later run 100 ms after the previous one ends.
   */
  private void startNotificationProcessing() {
    if (taskHolder.get() != null) {
      // already started
      return;
    }

    ScheduledFuture<?> future = queueExecutor.scheduleWithFixedDelay(new InsideQueueProcessor(this),
                                                                     100L,
                                                                     100L,
                                                                     TimeUnit.MILLISECONDS);
    if (!taskHolder.compareAndSet(null, future)) {
      future.cancel(true);
    }
  }

  @SuppressWarnings("unused")
  public void reset() {
    // The executor stays alive, so a later addNotification schedules a new task.
    ScheduledFuture<?> future = taskHolder.getAndSet(null);
    if (future != null) {
      future.cancel(true);
    }
    this.defaultMessageProducer.set(null);
    this.insideQueue.clear();
    this.notificationRenders.clear();
    this.linkClickListenerMap.clear();
  }

  @SuppressWarnings("unused")
  public void stop() {
    log.debug("Stopping notifications service: {}", this);
    queueExecutor.shutdownNow();
    reset();
  }

  public void addUserNotificationRenderer(@NotNull UserNotificationRenderer renderer) {
    log.debug("registered notification renderer: {}", renderer);
    this.notificationRenders.add(renderer);
  }

  /**
   * For the link 'page?promotion.abc' the key is 'promotion.abc', and the preference
   * 'promotion.abc.shown' is set to true. For 'page?x=1&promotion.abc' the text after the last '&'
   * gives the same key. A failure on one link is logged and the other links are still processed.
   */
  protected static void processTrackingUrl(String messageText) {
    for (String link : HtmlUtils.extractAllLinks(messageText)) {
      try {

        String trimmedKey = null;

        //for first url parameter
        if (link.contains("?promotion.")) {
          // This takes everything after the first '?', so 'page?promotion.abc&x=1' gives the key
          // 'promotion.abc&x=1'.
          trimmedKey = link.substring(link.indexOf('?') + 1);
        }
        else if (link.contains("&promotion.")) {
          trimmedKey = link.substring(link.lastIndexOf('&') + 1);
        }

        if (trimmedKey != null) {
          PreferencesWrapper.getInstance().getBooleanPref(trimmedKey + ".shown", false).setValue(true);
        }

      }
      catch (Exception ex) {
        log.warn("processing link error: {}", link, ex);
      }
    }
  }

}
