/*
 * A single watcher keeps the latest licensing status and tells registered listeners when it
 * changes. A daemon thread asks the licensing object for a status while holding
 * licenseRefreshLock, then waits on that lock for the current refresh interval. Statuses come back
 * through the static gotSomeLicensingStatus callback, which compares them with the stored one and,
 * on a change, resets the interval, notifies change listeners and hands the first non-loading
 * status to the one-shot initial listeners. A pending activation shortens the wait to 10 seconds
 * for about 25 minutes; otherwise it is one hour.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Watcher {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Watcher.class);

  /**
   * The refresh thread reads this reference on each loop and stops once dispose has swapped it to
   * null.
   */
  private static final AtomicReference<Watcher> instance = new AtomicReference<Watcher>(new Watcher());

  private final JRebelLicensing licensing = new JRebelLicensingImpl();
  /**
   * Volatile because the refresh thread reads it while updates write it under the watcher's own
   * monitor, not under licenseRefreshLock.
   */
  private volatile long delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
  /**
   * Zero means no fast polling; otherwise it is the millisecond time when the pending-activation
   * polling began.
   */
  private volatile long pollStartTime = 0;
  private final Thread refreshThread;
  /**
   * Serializes a refresh with the following wait, and is the monitor that wakeupInstance notifies
   * to end a wait early.
   */
  private final Object licenseRefreshLock = new Object();
  private volatile LicensingStatus lastLicensingStatus;

  private final CopyOnWriteArrayList<Listener> licenseStatusChangeListeners =
      new CopyOnWriteArrayList<Listener>();
  private final CopyOnWriteArrayList<Listener> initialLicenseStatusChangeListeners =
      new CopyOnWriteArrayList<Listener>();

  private Watcher() {
    log.info("Watcher starting, isProbablyLicenseServer: {}, self: {}", isProbablyLicenseServer(),
        this);
    lastLicensingStatus = LicensingStatus.createInitialLoadingStatus();
    // The thread's first instance.get() blocks until class initialization finishes, so it sees
    // this watcher rather than an unset reference.
    refreshThread = createRefreshThread();
    refreshThread.start();
  }

  @SuppressWarnings("StaticVariableMayNotBeInitialized")
  private static Thread createRefreshThread() {
    Thread thread = new Thread(new Runnable() {
      public void run() {
        // The InterruptedException handler sets the flag again, so this condition is what ends the
        // loop after an interrupt.
        while (!Thread.currentThread().isInterrupted()) {
          Watcher watcher = instance.get();
          if (watcher != null) {
            synchronized (watcher.licenseRefreshLock) {
              try {
                watcher.refreshLicenseStatus();

              } catch (Exception e) {// prevent thread death in any case
                log.error(e);
              }
              try {
                log.trace("waiting for {} sec", watcher.delayRefreshIntervalSeconds);
                // Converts the interval to milliseconds, for example 10 s to 10000 ms. wait
                // releases the lock, so wakeupInstance can notify and apply a new interval at
                // once.
                watcher.licenseRefreshLock.wait(TimeUnit.SECONDS.toMillis(watcher.delayRefreshIntervalSeconds));
              } catch (InterruptedException ie) {
                log.info("Watcher shutting down");
                Thread.currentThread().interrupt();
              }
            }
          } else {
            log.info("Watcher disposed, stopping refreshThread");
            return;
          }
        }
      }
    }, "rebel-lwatch");
    thread.setDaemon(true);
    return thread;
  }

  /**
   * Calling this forces class initialization, which builds the watcher and starts its thread.
   */
  public static void init() {// to ensure watcher exists
  }

  static JRebelLicensing getLicensing() {
    return instance.get().licensing;
  }

  private boolean isProbablyLicenseServer() {
    // Used only for the startup log line.
    return 1 == JRebelConfiguration.getDefault().preferredLicense().getValueOrDefault();
  }

  public static void listenForInitialLicenseStatus(Listener listener) {
    log.debug("listenForInitialLicenseStatus {}", listener);
    instance.get().initialLicenseStatusChangeListeners.addIfAbsent(listener);
  }

  public static void listenForLicenseChange(Listener listener) {
    log.debug("listenForLicenseChange {}", listener);
    instance.get().licenseStatusChangeListeners.addIfAbsent(listener);
  }

  public static void removeLicenseChangeListener(Listener listener) {
    log.debug("removeLicenseChangeListener {}", listener);
    instance.get().licenseStatusChangeListeners.remove(listener);
  }

  private void refreshLicenseStatus() {
    log.trace("refreshLicenseStatus");
    // The return value is ignored.
    licensing.getLicensingStatus();
    // all statuses received via callbacks from licensing through gotSomeLicensingStatus()
  }

  public static void gotSomeLicensingStatus(@Nullable LicensingStatus status) {
    log.trace("gotSomeLicensingStatus() {}", status);
    // A null status leaves the stored status and the polling timer untouched.
    if (status == null) {
      return;
    }
    instance.get().updateLicensingState(status);
  }

  private synchronized void updateLicensingState(@NotNull LicensingStatus status) {
    // Equal statuses notify no one, but the age check below still runs, so repeated pending
    // statuses still end fast polling.
    if (!status.equals(lastLicensingStatus)) {
      log.debug("detected change in license. notifying listeners");
      log.debug("previous: {}", lastLicensingStatus);
      log.debug("new: {}", status);
      licenseStatusChanged(status);
    }

    if (pollStartTime != 0) {
      // toMinutes truncates, so 25 min 59 s gives 25, which is not over 25; the reset happens only
      // from 26 minutes. No wakeup is sent, so the current 10-second wait finishes before the
      // hourly interval applies.
      long age = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - pollStartTime);
      log.trace("poller age is {} minutes", age);

      if (age > 25) {// stop fast polling after 25 minutes
        pollStartTime = 0;
        delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
        log.trace("poller stopped");
      }
    }
  }

  private void licenseStatusChanged(LicensingStatus newStatus) {
    log.trace("licenseStatusChanged() " + newStatus);

    // Stored before broadcasting so that listeners calling getLastLicensingStatus see the new
    // status.
    lastLicensingStatus = newStatus;
    updateRefreshInterval(newStatus);
    broadcastLicensingStatusChange(licenseStatusChangeListeners, newStatus);
    sendStatusChangeToInitialListenersAndRemove(newStatus);
  }

  private void sendStatusChangeToInitialListenersAndRemove(LicensingStatus newStatus) {
    // Loading statuses never reach initial listeners; they stay registered until a non-loading
    // status arrives.
    if (newStatus.isLoading() || initialLicenseStatusChangeListeners.isEmpty()) {
      return;
    }

    // The snapshot is broadcast after the list is cleared, so each of these listeners is called
    // once.
    List<Listener> initialStatusListeners = new ArrayList<Listener>(initialLicenseStatusChangeListeners);

    initialLicenseStatusChangeListeners.clear();
    broadcastLicensingStatusChange(initialStatusListeners, newStatus);
  }

  private void broadcastLicensingStatusChange(List<Listener> statusChangeListeners, LicensingStatus newStatus) {
    // A failing listener is logged and the rest are still called.
    for (Listener listener : statusChangeListeners) {
      try {
        listener.licenseStatusChanged(newStatus);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  private void updateRefreshInterval(LicensingStatus status) {
    long oldDelay = delayRefreshIntervalSeconds;
    // Each change to a pending status restarts the 25-minute fast-polling window.
    if (status.hasActivationStatus() && status.getActivationStatus().isPending()) {
      delayRefreshIntervalSeconds = 10;
      pollStartTime = System.currentTimeMillis();
    } else {
      delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
      pollStartTime = 0;
    }
    log.trace("updateRefreshInterval to {} seconds", delayRefreshIntervalSeconds);
    // For example, going from 3600 to 10 wakes the thread so the short interval starts now rather
    // than after the hour.
    if (oldDelay != delayRefreshIntervalSeconds) {
      wakeupInstance();
    }
  }

  /**
   * <b>never null</b>
   *
   * @return {@link #lastLicensingStatus}
   */
  @NotNull
  public static LicensingStatus getLastLicensingStatus() {
    return instance.get().lastLicensingStatus;
  }

  @Nullable
  public static Licensing.SDKLicenseInfo getLastLicensingInfo() {
    // May be null when the status carries no license.
    return getLastLicensingStatus().license;
  }

  private void wakeupInstance() {
    synchronized (licenseRefreshLock) {
      licenseRefreshLock.notifyAll();
    }
  }

  public static boolean hasValidLicense() {
    return getLastLicensingStatus().isValid();
  }

  /**
   * @param listener the one that will be called with first
   *                 status, whether it is valid or not
   */
  public static void listenForRealLicenseStatusOnce(Listener listener) {
    Watcher watcher = instance.get();
    // A settled status is delivered at once on the caller's thread and nothing is registered;
    // otherwise the listener waits for the first non-loading change.
    if (!watcher.lastLicensingStatus.isLoading()) {
      listener.licenseStatusChanged(watcher.lastLicensingStatus);
    } else {
      listenForInitialLicenseStatus(listener);
    }
  }

  /**
   * Registers listener for license changes and calls it immediately with the current status.
   */
  @SuppressWarnings("UnusedDeclaration")
  public static void listenForRealLicenseStatus(Listener listener) {
    listenForLicenseChange(listener);
    // The immediate call uses whatever is stored, which may still be the loading status.
    listener.licenseStatusChanged(getLastLicensingStatus());
  }

  public static interface Listener {

    void licenseStatusChanged(LicensingStatus newStatus);
  }

  private static void dispose() {
    // getAndSet makes a second dispose return without doing anything.
    Watcher instance = Watcher.instance.getAndSet(null);
    if (instance == null) {
      return;
    }
    log.info("Disposing of watcher: {}", instance);

    instance.licenseStatusChangeListeners.clear();
    instance.initialLicenseStatusChangeListeners.clear();
    // Ending the wait lets the thread loop again, find the reference null or the flag set, and
    // exit.
    instance.wakeupInstance();

    Thread refreshThread = instance.refreshThread;
    if (refreshThread != null) {
      refreshThread.interrupt();
      try {
        // Waits up to 500 ms. An interrupted caller gets its flag restored and an
        // IllegalStateException, as does a thread still alive afterwards.
        refreshThread.join(500);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException(e);
      }
      if (refreshThread.isAlive()) {
        throw new IllegalStateException("refreshThread did not stop when interrupted");
      }
    }
  }
}
