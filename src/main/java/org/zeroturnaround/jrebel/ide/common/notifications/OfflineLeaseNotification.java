/*
 * Warns the user when an offline license lease is within a day of its end, using a periodic check
 * on a shared scheduler. init creates one instance, subscribes updateState to license changes and
 * applies the last known status at once. Each status update cancels the running check and
 * schedules a new one only for offline leases longer than 25 hours. The check shows an online
 * variant with a renew link if the license server answers. It shows an offline variant after the
 * server fails on two runs, then cancels itself through the shared timer field.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class OfflineLeaseNotification {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(OfflineLeaseNotification.class);

  /**
   * The first check runs 30 s after scheduling, and each later one runs an hour after the previous
   * run ends.
   */
  private static final long INITIAL_DELAY = TimeUnit.SECONDS.toMillis(30);
  private static final long CHECK_PERIOD = TimeUnit.HOURS.toMillis(1);

  private static OfflineLeaseNotification instance;
  /**
   * This holds the current periodic check, or null when none is scheduled.
   */
  private ScheduledFuture<?> timer;

  public static void init() {
    if(instance == null) {
      instance = new OfflineLeaseNotification();
      Watcher.listenForLicenseChange(instance::updateState);
      // Applying the last known status at once means a lease already present at startup is checked
      // without waiting for a change.
      instance.updateState(Watcher.getLastLicensingStatus());
    }
  }

  void updateState(LicensingStatus status) {
    // Cancelling first makes a status change replace the periodic check rather than add a second
    // one.
    stopTimer();
    Licensing.SDKLicenseInfo licenseInfo = status.license;
    if (licenseInfo != null && licenseInfo.isOfflineLease()) {
      // Example: a 7-day lease spans 604,800,000 ms, above the 90,000,000 ms threshold, so it is
      // checked. A 24-hour lease is not checked.
      long offlineLeaseDuration = licenseInfo.getValidUntil().getTimeInMillis() - licenseInfo.getValidFrom().getTimeInMillis();
      // schedule only for leases which are longer than 25 hours to give an opportunity to check before the end
      if (offlineLeaseDuration > TimeUnit.HOURS.toMillis(25)) {
        log.debug("Have offline lease with duration {} ms - scheduling checking status", offlineLeaseDuration);

        // A fresh task is created here, so the failed-probe flag starts false again after every
        // status change.
        timer = SharedScheduler.getExecutor().scheduleWithFixedDelay(new LicenseCheckTask(), INITIAL_DELAY, CHECK_PERIOD, TimeUnit.MILLISECONDS);
      }
      else {
        log.debug("Lease is too short - {} ms - will not schedule checking", offlineLeaseDuration);
      }
    }
    else {
      log.debug("Not an offline lease - will not schedule checking");
    }
  }

  class LicenseCheckTask implements Runnable {

    private boolean couldNotConnectLicenseServer = false;

    @Override
    public void run() {
      // The latest info is read on each run, so a lease that was replaced since scheduling is
      // noticed.
      Licensing.SDKLicenseInfo licenseInfo = Watcher.getLastLicensingInfo();
      if (licenseInfo != null && licenseInfo.isOfflineLease()) {
        // This is the time left until the final 24 hours begin. Example: 30 h to expiry gives +6
        // h, so the check waits. 23 h to expiry gives -1 h, so the notice is due.
        long timeUntilCanShowNotification = licenseInfo.getValidUntil().getTimeInMillis() - System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        if (timeUntilCanShowNotification < 0) {
          // Can show notification
          if (isLicenseServerAccessible()) {
            log.debug("LS is accessible - showing online variant");
            showNotificationAboutExpiration(true);
            stopTimer();
          }
          else {
            // This flag persists across runs of the same task, so the offline variant needs failed
            // probes on two runs about an hour apart.
            if (couldNotConnectLicenseServer) {
              // already second time - show offline variant
              log.debug("Wasn't able to connect to LS - showing offline variant");
              showNotificationAboutExpiration(false);
              stopTimer();
            }
            else {
              // first time it's not accessible, we'll check for one more hour
              log.debug("License Server was not accessible, waiting for another hour");
              couldNotConnectLicenseServer = true;
            }
          }
        }
        else {
          log.debug("Need to wait {} ms longer until can show notification", timeUntilCanShowNotification);
        }
      }
      else {
        log.debug("Not on offline lease - cancelling timer");
        stopTimer();
      }
    }

    private boolean isLicenseServerAccessible() {
      try {
        // Returning normally counts as reachable, and any exception counts as unreachable.
        JRebelLicensing.getInstance().checkLicenseServerAvailability();
        return true;
      } catch (Exception ex) {
        log.debug("LS is offline: {}", ex.getMessage());
        return false;
      }
    }

  }

  private void showNotificationAboutExpiration(boolean licenseServerOnline) {
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.LICENSING, Level.WARNING)
      .setType(getNotificationType(licenseServerOnline))
      .setMessage(new HtmlMessageProducer("JRebel offline seat expiring", getNotificationBody(licenseServerOnline)))
      .immediate()
      .send();
  }

  private NotificationType getNotificationType(boolean licenseServerOnline) {
    return licenseServerOnline ? NotificationType.OFFLINE_LEASE_LS_ONLINE : NotificationType.OFFLINE_LEASE_LS_OFFLINE;
  }

  /**
   * Both bodies end with a link to the type's block command, which getTypeForCommand maps back to
   * the type. Only the online body adds the renew link.
   */
  private String getNotificationBody(boolean licenseServerOnline) {
    String command = getNotificationType(licenseServerOnline).command;
    if (licenseServerOnline) {
      return String.format("%s<br/><br/>%s%s%s%s%s",
          "JRebel offline seat is about to expire. Do you want to renew it?",
          HtmlUtils.link("#prolongOfflineSeat", "Renew"), HtmlUtils.whiteSpace(4),
          HtmlUtils.link("closeNotification", "Not now"), HtmlUtils.whiteSpace(4),
          HtmlUtils.link(command, "Don't show this again")
      );
    }
    else {
      return String.format("%s<br/><br/>%s%s%s",
          "JRebel offline seat is about to expire.",
          HtmlUtils.link("closeNotification", "Ok"), HtmlUtils.whiteSpace(4),
          HtmlUtils.link(command, "Don't show this again")
      );
    }
  }

  private void stopTimer() {
    if (timer != null) {
      // cancel(true) may interrupt a run in progress. Resetting the field lets updateState
      // schedule a new check.
      timer.cancel(true);
      timer = null;
    }
  }

}
