/*
 * Keeps an offline license lease renewed on a repeating schedule while a shared preference enables
 * it. Changing the preference, or any license change reported to the watcher listener, calls
 * initialize. Initialize subscribes or unsubscribes that listener, updates a keep-offline
 * preference, and then either starts a fixed-delay task on the shared executor or cancels the
 * current one. Only one task is tracked, in an AtomicReference, so each new schedule cancels the
 * one before it. Each run reads the last licensing info through the nested provider and asks for a
 * new offline lease once enough hours have passed since the lease began.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Controls the periodic offline lease prolongation.
 * <p>
 * Note - execution schedulers may only run as long as IDE is running, so offline lease may expire anyway.
 */
public final class AutoRenewOfflineSeatScheduler {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(AutoRenewOfflineSeatScheduler.class);
    private static final AutoRenewOfflineSeatScheduler INSTANCE = new AutoRenewOfflineSeatScheduler();

    /**
     * Read once when the singleton is built. When true, the check runs every minute and tries to
     * prolong on every run, whatever the elapsed hours.
     */
    private final boolean testMode = RebelConf.getBooleanOrDefault("rebel.ide.test.autorenew", false);
    /**
     * Holds at most the current scheduled check. It is replaced only through saveTimer, which
     * cancels whatever it held before.
     */
    private final AtomicReference<Future<?>> timerRef = new AtomicReference<>();
    private final TimeAndLicenseServiceProvider timeAndLicenseServiceProvider;
    private final Watcher.Listener licenseListener;

    AutoRenewOfflineSeatScheduler() {
        this.timeAndLicenseServiceProvider = new TimeAndLicenseServiceProvider();
        // The same listener instance is kept so that removeLicenseChangeListener in initialize
        // matches the earlier subscription. Each license change reruns initialize, which
        // reschedules or cancels the check.
        this.licenseListener = license -> initialize();
    }

    public static AutoRenewOfflineSeatScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * Returns shared preference for seat prolongation.
     */
    public static boolean isLSAutorenewOffline() {
        return getInstance().isEnabled();
    }

    private boolean isEnabled() {
        return getEnabledPreference().getValue();
    }

    /**
     * Sets seat prolongation.
     */
    public static void setLSAutorenewOffline(boolean enabled) {
        getInstance().setEnablement(enabled);
    }

    private void setEnablement(boolean enabled) {
        getEnabledPreference().setValue(enabled);
        // Reapplied right after storing, so the listener and schedule follow the new value at
        // once.
        initialize();
    }

    /**
     * Initialize enabled state and schedules/cancels tasks.
     */
    public void initialize() {
        boolean autorenewEnabled = isEnabled();
        if (autorenewEnabled) {
            // subscribe to license changes
            Watcher.listenForLicenseChange(this.licenseListener);
        } else {
            // unsubscribe from license changes
            Watcher.removeLicenseChangeListener(this.licenseListener);
        }

        // offline mode?
        if (autorenewEnabled && hasOfflineLease()) {
            // Keep-offline is set true only when autorenew is on and the current lease is offline.
            getKeepOfflinePreference().setValue(true);
            scheduleCheck();
        } else {
            // When autorenew is on but the lease is not offline, keep-offline is left as it was
            // and only the timer is cancelled.
            if (!autorenewEnabled) {
                getKeepOfflinePreference().setValue(false);
            }

            // Cancels any running check, for example after the license switched to an online
            // lease.
            disposeCurrentTimer();
        }
    }

    private void disposeCurrentTimer() {
        saveTimer(null);
    }

    private BooleanPreference getEnabledPreference() {
        return PreferencesWrapper.getInstance().getBooleanPref("ide.ls.autorenew-offline", false);
    }

    private BooleanPreference getKeepOfflinePreference() {
        return PreferencesWrapper.getInstance().getBooleanPref("licensing.ls.keep-offline", false);
    }

    private void scheduleCheck() {
        // An initial delay of 0 runs the first check at once. The delay is counted from the end of
        // one run to the start of the next: 1 hour, or 1 minute in test mode.
        ScheduledFuture<?> timer = SharedScheduler.getExecutor().scheduleWithFixedDelay(
                this::checkAndProlongLease,
                0,
                1,
                this.testMode ? TimeUnit.MINUTES : TimeUnit.HOURS);

        log.info("Scheduled new task: {}, delay: {}min", timer, timer.getDelay(TimeUnit.MINUTES));
        saveTimer(timer);
    }

    private void saveTimer(Future<?> timer) {
        // getAndSet swaps in the new task and returns the old one in one atomic step, so each
        // replaced task is cancelled exactly once. cancel(true) interrupts it if it is running.
        Future<?> prevTimer = this.timerRef.getAndSet(timer);
        if (prevTimer != null) {
            log.debug("Canceling timer: {}", prevTimer);
            prevTimer.cancel(true);
        }
    }

    private boolean hasOfflineLease() {
        Licensing.SDKLicenseInfo licenseInfo = Watcher.getLastLicensingInfo();
        // Missing licensing info counts as no offline lease.
        return licenseInfo != null && licenseInfo.isOfflineLease();
    }

    /**
     * Main scheduler function - reschedule offline lease if needed.
     */
    private void checkAndProlongLease() {
        Integer timeSinceResevation = this.timeAndLicenseServiceProvider.getHoursSinceSeatReservation();
        Integer licenseDurationInDays = this.timeAndLicenseServiceProvider.getCurrentLeaseDurationInDays();

        // Either value is null when there is no licensing info, no start date, or no offline
        // lease. The run then does nothing and the next scheduled run checks again.
        if (timeSinceResevation == null || licenseDurationInDays == null) {
            log.debug("Offline lease not valid anymore: {}, {}", timeSinceResevation, licenseDurationInDays);
            return;
        }

        // leases longer than a day are prolonged once 24h have passed, shorter ones after 6h
        int minDelayToStartCheck = licenseDurationInDays > 1 ? 24 : 6;

        // For example, a 28-day lease that began 30 hours ago gives 30 >= 24, so it is prolonged.
        // A 1-day lease that began 5 hours ago is below 6 and is skipped until a later hourly run.
        if (this.testMode || timeSinceResevation >= minDelayToStartCheck) {
            // try to prolong
            this.timeAndLicenseServiceProvider.tryProlongLease();
        }
    }

    private static final class TimeAndLicenseServiceProvider {

        private static final ConsoleLog consoleLog = ConsoleLog.getInstance(TimeAndLicenseServiceProvider.class);

        /**
         * How many hours passed since seat registration?
         */
        Integer getHoursSinceSeatReservation() {
            Licensing.SDKLicenseInfo licenseInfo = Watcher.getLastLicensingInfo();
            if (licenseInfo == null || licenseInfo.getValidFrom() == null) {
                return null;
            }

            // Elapsed time since the lease start, truncated to whole hours; 90 minutes gives 1.
            long duration = System.currentTimeMillis() - licenseInfo.getValidFrom().getTimeInMillis();
            //noinspection NumericCastThatLosesPrecision
            return (int) TimeUnit.MILLISECONDS.toHours(duration);
        }

        /**
         * What is the current offline leases length?
         */
        Integer getCurrentLeaseDurationInDays() {
            Licensing.SDKLicenseInfo licenseInfo = Watcher.getLastLicensingInfo();
            Integer result = null;
            // check lease expiration only for offline leases
            if (licenseInfo != null && licenseInfo.isOfflineLease()) {
                // count in days current offline lease duration (like 28d or 2d)
                long lengthInMilliseconds = licenseInfo.getValidUntil().getTimeInMillis() - licenseInfo.getValidFrom().getTimeInMillis();
                // Rounded to the nearest day. A span of 2 days 11 hours gives 2, and 2 days 12
                // hours gives 3.
                result = (int) Math.round(((double) lengthInMilliseconds) / TimeUnit.DAYS.toMillis(1));
            }

            return result;
        }

        private int getNumberOfDaysForOffline() {
            // The cast expects the configured lease duration to be an Integer.
            return (Integer) JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault();
        }

        /**
         * Try to prolong current offline lease.
         */
        void tryProlongLease() {
            try {
                // Requests a fresh offline lease for the configured number of days. Activation
                // failures are logged and not rethrown, so the fixed-delay task is not stopped by
                // them.
                LicensingStatus status = JRebelLicensing.getInstance().goOfflineAuto(getNumberOfDaysForOffline());
                if (status.hasLicense()) {
                    String validUntil = LicenseUtils.getExpiryDateDisplayStringForOfflineLease(status.license.getValidUntil().getTime());
                    consoleLog.info("JRebel offline seat renewed. Seat valid until {}.", validUntil);
                }
            } catch (Licensing.ActivationException ex) {
                consoleLog.error("Cannot renew JRebel offline seat. {}", ex.getErrorText());
            }
        }
    }
}
