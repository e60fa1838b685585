/*
 * Shows an informational notification that points users to the support-ticket dialog, at most
 * twice and at least 14 days apart. It stops for good once the notification was clicked or the
 * dialog was opened. All state lives in preferences. A listener records the show count and time
 * only when the notification is actually shown, and recordSupportDialogOpened sets the opened
 * flag. The same suppression rules run before sending and again as the notification's condition.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class SupportDialogOnboardingNotifier {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportDialogOnboardingNotifier.class);

  public static final String PREF_IDE_SUPPORT_DIALOG_OPENED = "ide-support.dialog-opened";
  public static final String PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_CLICKED = "ide-support.onboarding-notification-clicked";
  private static final String PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_NR_TIMES_SHOWN = "ide-support.onboarding-notification-nr-times-shown";
  private static final String PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_LAST_TIME_SHOWN = "ide-support.onboarding-notification-last-time-shown";

  /**
   * Once the show count reaches 2, the notification is suppressed permanently.
   */
  private static final int IDE_SUPPORT_ONBOARDING_NOTIFICATION_MAX_TIMES_SHOWN = 2;
  private static final int IDE_SUPPORT_ONBOARDING_NOTIFICATION_DAYS_UNTIL_RESHOW = 14;

  /**
   * This counts actual shows, starts at 0 and is incremented only on the SHOWN event.
   */
  private final IntegerPreference nrTimesSupportDialogNotificationShownPref =
    PreferencesWrapper.getInstance().getIntegerPref(PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_NR_TIMES_SHOWN, 0);

  /**
   * This holds the epoch millis of the last show. The default 0 makes the 14-day gap check pass
   * before the first show.
   */
  private final LongPreference lastTimeSupportDialogNotificationShownPref =
    PreferencesWrapper.getInstance().getLongPref(PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_LAST_TIME_SHOWN, 0L);

  SupportDialogOnboardingNotifier() {
  }

  public static void show() {
    // A new instance is made on each call. State carries over because the counters are stored
    // preferences.
    new SupportDialogOnboardingNotifier().showSupportDialogOnboardingNotification();
  }

  private void showSupportDialogOnboardingNotification() {
    if (shouldSuppressNotification()) {
      return;
    }

    long showDelay = TimeUnit.HOURS.toMillis(1);
    // This configuration flag shortens the one-hour delay to five seconds.
    if (RebelConf.getBooleanOrDefault("rebel.ide.test.fast_support_notification", false)) {
      showDelay = TimeUnit.SECONDS.toMillis(5);
    }

    String title = "Need help with JRebel?";
    String body = "Issues with JRebel? Get in touch using <b>Help > JRebel > Submit a Support Ticket</b>.<br><br>"
                  + HtmlUtils.link("openSupportDialog", "Open the dialog now")
                  + HtmlUtils.whiteSpace(5)
                  + HtmlUtils.link("dismissSupportDialogOnboarding", "Don't show this again");

    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO)
      .setDelayBeforeFirstShow(showDelay)
      .setMessage(new HtmlMessageProducer(title, body))
      .addStateListener(new UserNotificationEventListener() {
        @Override
        public void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification) {
          if (NotificationEvent.SHOWN.equals(event)) {
            // Counting on SHOWN rather than at send means a queued notification that is never
            // shown does not use up one of the two shows.
            nrTimesSupportDialogNotificationShownPref.increment();
            lastTimeSupportDialogNotificationShownPref.setValue(System.currentTimeMillis());
          }
        }
      })
      .setCondition((source, notification) -> !shouldSuppressNotification())
      .send();
  }

  boolean shouldSuppressNotification() {
    // These flags are read fresh on each call, so values set elsewhere take effect without
    // recreating this object.
    BooleanPreference hasClickedSupportDialogNotificationPref =
      PreferencesWrapper.getInstance().getBooleanPref(PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_CLICKED, false);
    BooleanPreference hasOpenedSupportDialogPref =
      PreferencesWrapper.getInstance().getBooleanPref(PREF_IDE_SUPPORT_DIALOG_OPENED, false);

    // The checks run in order: clicked, shown twice, shown recently, dialog opened. The first
    // match suppresses the notification.
    if (hasClickedSupportDialogNotificationPref.getValue()) {
      log.trace("The onboarding notification has been clicked already, skipping...");
      return true;
    }

    if (nrTimesSupportDialogNotificationShownPref.getValue() >= IDE_SUPPORT_ONBOARDING_NOTIFICATION_MAX_TIMES_SHOWN) {
      log.trace("The onboarding notification has been shown twice already, skipping...");
      return true;
    }

    // Example: a show 10 days ago gives 10 < 14 days, so the notification is suppressed. A show 15
    // days ago passes, as does the default last-shown time of 0.
    if (System.currentTimeMillis() - lastTimeSupportDialogNotificationShownPref.getValue() < TimeUnit.DAYS.toMillis(IDE_SUPPORT_ONBOARDING_NOTIFICATION_DAYS_UNTIL_RESHOW)) {
      log.trace("Showed the onboarding notification less than 2 weeks ago, skipping...");
      return true;
    }

    if (hasOpenedSupportDialogPref.getValue()) {
      log.trace("The Support Dialog has been opened already, skipping...");
      return true;
    }
    log.trace("Scheduling onboarding notification.");
    return false;
  }

  public static void recordSupportDialogOpened() {
    log.trace("Support Dialog opened, must not show onboarding notification anymore...");
    // Once this is set, every later suppression check returns true, including the condition of a
    // notification already queued.
    PreferencesWrapper.getInstance().getBooleanPref(PREF_IDE_SUPPORT_DIALOG_OPENED, false)
      .setValue(true);
  }

}
