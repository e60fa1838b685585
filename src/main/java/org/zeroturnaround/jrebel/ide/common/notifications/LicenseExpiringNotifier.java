/*
 * Warns the user, through a scheduled check, when a license that is not a server license and has
 * an end date is close to expiring. init subscribes reset to license changes and runs it once with
 * the latest status. reset cancels any running timer, clears the stored warning state when one
 * valid license follows another, and starts a daily task when the license qualifies. Each run of
 * that task calls show, which checks the days left against a 3-day (trial) or 5-day window. A
 * preference moves from absent, to the time of the first warning, to "DONE" after a second warning
 * at least a day later.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * This notifier is shown only when:
 * - user has a valid license that is not a license server license
 * - the license has an expiration date
 * - the license is about to expire in 3 days (trial) or 5 days (other licenses)
 * <p/>
 * The notification will be shown again in 1 day if user ignores the first one.
 */
public class LicenseExpiringNotifier {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseExpiringNotifier.class);

    private static final int NOTIFY_DAYS_BEFORE_COMMERCIAL_LICENSE_EXPIRES = 5;
    private static final int NOTIFY_DAYS_BEFORE_TRIAL_LICENSE_EXPIRES = 3;
    private static final int DAYS_BETWEEN_NOTIFICATIONS = 1;
    private static final String NOTIFICATION_LAST_TIME = "ide.notifications.licenseExpire.lastTime";
    private static final String NOTIFICATION_DONE = "DONE";

    /**
     * Validity seen by the previous reset; it starts false, so the first reset never clears the
     * stored warning state.
     */
    private boolean isLastLicenseValid;
    /**
     * Handle of the repeating check; null while nothing is scheduled.
     */
    private ScheduledFuture<?> timer;

    /**
     * Listens for license changes and resets the notifier with the current license status.
     */
    public void init() {

        Watcher.listenForLicenseChange(this::reset);
        reset(Watcher.getLastLicensingStatus());
    }

    /**
     * Closes previous timer and opens new timer if needed.
     */
    void reset(LicensingStatus licenseStatus) {
        log.debug("Reset - lastLicense {} | license = {}", isLastLicenseValid, licenseStatus);
        // Cancelled first so each reset leaves at most one task running, even when the new license
        // no longer qualifies.
        stopTimer();

        // For example, entering a new license while the old one still works allows a fresh pair of
        // warnings, but going from invalid to valid keeps the old state.
        if (isLastLicenseValid && licenseStatus.isValid()) {
            log.debug("Resetting LicenseExpiringNotification preferences");
            // Remove should be done only if previous license was valid and new license is valid
            PreferencesWrapper.getInstance().getPrefs().remove(NOTIFICATION_LAST_TIME);
        }

        if (licenseStatus.hasValidLicenseType() && !licenseStatus.hasServerLicense() && licenseHasExpirationDate(licenseStatus)) {
            startTimer();
        }

        // Recorded last so that the check above compares against the previous status.
        isLastLicenseValid = licenseStatus.isValid();
    }

    /**
     * Receives the license status and shows expiration notification if needed.
     *
     * @return Notification UUID
     */
    @Nullable
    String show(LicensingStatus licenseStatus) {
        log.debug("LicenseExpiringNotifier show {}", licenseStatus);

        if (licenseStatus.hasValidLicenseType() && !licenseStatus.hasServerLicense() && licenseHasExpirationDate(licenseStatus)) {
            return checkLicenseExpirationDateAndShowPopupIfNeeded(licenseStatus);
        }

        return null;
    }

    private boolean licenseHasExpirationDate(LicensingStatus licenseStatus) {
        return licenseStatus.license.getValidUntil() != null;
    }

    @Nullable
    private String checkLicenseExpirationDateAndShowPopupIfNeeded(LicensingStatus licenseStatus) {
        // show has already checked the license type; this also rejects a status that is not valid.
        if (licenseStatus == null || !licenseStatus.isValid()) return null;

        // Days are truncated toward zero, so 2.9 days left gives 2, and a license that ended half
        // a day ago gives 0 and is reported as "today".
        int daysLeft = getDaysLeftBeforeExpiration(licenseStatus);
        // The preference check runs only inside the window, because it writes the preference.
        if (isWithinNotifyRange(daysLeft, licenseStatus.isEvaluation()) && shouldShowNotification()) {
            return showLicenseAboutToExpirePopup(daysLeft, licenseStatus.isEvaluation());
        }

        return null;
    }

    private boolean isWithinNotifyRange(int daysLeft, boolean isEval) {
        log.debug("isWithinNotifyRange - days left {} - is Evaluation {}", daysLeft, isEval);
        // For example, 4 days left warns for a commercial license but not for a trial.
        return daysLeft >= 0 && daysLeft <= (isEval ? NOTIFY_DAYS_BEFORE_TRIAL_LICENSE_EXPIRES : NOTIFY_DAYS_BEFORE_COMMERCIAL_LICENSE_EXPIRES);
    }

    private boolean shouldShowNotification() {
        Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
        String notificationLastTime = prefs.get(NOTIFICATION_LAST_TIME);

        if (notificationLastTime == null) {
            prefs.put(NOTIFICATION_LAST_TIME, String.valueOf(getNow()));
            log.debug("Show LicenseExpiringNotification nr 1 ({})", getNow());
            return true;
        }

        if (NOTIFICATION_DONE.equals(notificationLastTime)) {
            log.debug("Skipping LicenseExpiringNotification - shown twice ", notificationLastTime);
            return false;
        }

        // Negated because the stored time lies in the past. Stored 30 hours ago, getDaysFromNow
        // gives -1, so 1 >= 1 and the second warning is shown and the state becomes DONE. A
        // non-numeric value other than DONE only ever skips.
        if (StringUtils.isNumeric(notificationLastTime) && -getDaysFromNow(Long.valueOf(notificationLastTime)) >= DAYS_BETWEEN_NOTIFICATIONS) {
            prefs.put(NOTIFICATION_LAST_TIME, NOTIFICATION_DONE);
            log.debug("Show LicenseExpiringNotification nr 2 ({})", getNow());
            return true;
        }

        log.debug("Skipping LicenseExpiringNotification - shown once (last: {})", notificationLastTime);

        return false;
    }

    private int getDaysLeftBeforeExpiration(LicensingStatus licenseStatus) {
        return getDaysFromNow(licenseStatus.license.getValidUntil().getTimeInMillis());
    }

    private int getDaysFromNow(long timestamp) {
        long diff = timestamp - getNow();
        // toDays truncates, so any gap shorter than a full day counts as 0.
        return (int) TimeUnit.MILLISECONDS.toDays(diff);
    }

    /**
     * Current time in milliseconds.
     */
    long getNow() {
        return System.currentTimeMillis();
    }

    @Nullable
    private String showLicenseAboutToExpirePopup(int daysLeft, boolean isEval) {
        // With 1 day left on a commercial license this reads "JRebel license will expire in 1
        // day"; with 0 days it reads "today".
        String title = String.format("JRebel %s will expire %s", isEval ? "trial" : "license", daysLeft == 0 ? "today" : "in " + daysLeft + (daysLeft > 1 ? " days" : " day"));
        // The second link carries a command string instead of a web address.
        String message = "<a href=\"" + WebLink.JREBEL_RENEW_LICENSE + "\">Renew</a> or <a href=\"" + Command.OPEN_LICENSE_ACTIVATION_ENTER_LICENSE + "\">enter license.</a>";

        return UserNotifications.getInstance()
                .startNotification(Repeat.ONCE, Area.LICENSING, Level.WARNING)
                .setMessage(new HtmlMessageProducer(title, message))
                .send();
    }

    /**
     * Runs show with the latest known license status each time the scheduler fires.
     */
    private static class LicenseExpiringTask implements Runnable {
        private final LicenseExpiringNotifier notifier;

        LicenseExpiringTask(LicenseExpiringNotifier notifier) {
            this.notifier = notifier;
        }

        @Override
        public void run() {
            notifier.show(Watcher.getLastLicensingStatus());
        }
    }

    private void startTimer() {
        // The first run comes one minute after scheduling, then runs repeat a day after each one
        // ends. show checks everything again each time, so runs outside the window do nothing.
        timer = SharedScheduler.getExecutor().scheduleWithFixedDelay(new LicenseExpiringTask(this),
                TimeUnit.MINUTES.toMillis(1), TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);
    }

    private void stopTimer() {
        if (timer != null) {
            // Passing true may interrupt a run that is in progress.
            timer.cancel(true);
            timer = null;
        }
    }

}
