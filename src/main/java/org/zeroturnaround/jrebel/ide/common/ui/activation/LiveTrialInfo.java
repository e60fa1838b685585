/*
 * Builds snapshots of trial state for the activation dialog from one shared instance.
 * createTrialInfo combines the cached trial-registration API availability, the trial footprint
 * from LicenseUtils, and whether the detected trial end date has passed. Availability is cached
 * once it is true. While it is false and the last licensing status is invalid, a single retry is
 * queued one minute later on the shared scheduler. That retry re-runs the same check, so it can
 * queue the next one. loadCache runs the check ahead of time.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.util.Calendar;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class LiveTrialInfo {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LiveTrialInfo.class);
  private static final LiveTrialInfo instance = new LiveTrialInfo();

  /**
   * Sticky once true: later calls return immediately without contacting the licensing service.
   */
  private final AtomicBoolean trialRegistrationAPIAvailable = new AtomicBoolean(false);
  /**
   * Keeps at most one delayed retry queued; cleared when that retry starts.
   */
  private final AtomicBoolean isScheduled = new AtomicBoolean(false);
  private final long delayMs = TimeUnit.MINUTES.toMillis(1);
  private final ScheduledExecutorService executorService = SharedScheduler.getExecutor();

  public static TrialInfo createTrialInfo() {
    return new SimpleTrialInfo(
        instance.isTrialRegistrationAPIAvailable(),
        LicenseUtils.hasFootprintOfTrial(),
        instance.isTrialLicenseExpired()
    );
  }

  LiveTrialInfo() {}

  public static void loadCache() {
    instance.isTrialRegistrationAPIAvailable();
  }

  private boolean isTrialLicenseExpired() {
    Calendar detectedTrialUntil = LicenseUtils.getDetectedTrialEndDate();
    // A missing end date counts as not expired.
    return detectedTrialUntil != null && detectedTrialUntil.before(Calendar.getInstance());
  }

  private boolean isTrialRegistrationAPIAvailable() {
    if (trialRegistrationAPIAvailable.get()) {
      return true;
    }

    boolean apiAvailable = checkTrialRegistrationAPIAvailable();
    log.trace("trialRegistrationAPIAvailable={}", apiAvailable);
    if (!apiAvailable && !isScheduled.get()) {
      LicensingStatus status = Watcher.getLastLicensingStatus();
      // compareAndSet lets only one concurrent caller queue the retry; with a valid license
      // nothing is queued.
      if (!status.isValid() && isScheduled.compareAndSet(false, true)) {
        executorService.schedule(this::runScheduledTrialRegistrationAPICheck, delayMs, TimeUnit.MILLISECONDS);
      }
    }
    trialRegistrationAPIAvailable.set(apiAvailable);
    return apiAvailable;
  }

  private void runScheduledTrialRegistrationAPICheck() {
    // Cleared before re-checking so that a still-unavailable result can queue the next retry.
    isScheduled.set(false);
    isTrialRegistrationAPIAvailable(); // re-check and cache the availability
  }

  private boolean checkTrialRegistrationAPIAvailable() {
    return JRebelLicensing.getInstance().isTrialRegistrationAvailable();
  }
}
