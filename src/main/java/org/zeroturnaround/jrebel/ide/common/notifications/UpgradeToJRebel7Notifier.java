/*
 * Decides whether to show a one-off notice about an agent upgrade and schedules it through
 * UserNotifications. All of its state is kept in persisted preferences. A valid-upgrader flag is
 * set once through setValidUpgrader, a clicked flag is set by setNotificationClicked, and a show
 * count and last-shown time are updated whenever the notice is shown. shouldSuppressNotification
 * checks this state before scheduling and again as the send condition, so a queued notice is
 * dropped if the state changes during its delay. A configuration flag for testing skips every
 * check.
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

public class UpgradeToJRebel7Notifier {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(UpgradeToJRebel7Notifier.class);

  static final String JR7_UPGRADE_DOCUMENTAION_URL = "https://vendor.example/software/jrebel/jrebel7-agent-upgrade/";

  private static final String PREF_IDE_JR7_UPGRADE_IS_VALID_UPGRADER = "ide.jr7-upgrade.is-valid-upgrader";

  private static final String PREF_IDE_JR7_UPGRADE_NOTIFICATION_CLICKED = "ide.jr7-upgrade.notification-clicked";

  private static final String PREF_IDE_JR7_UPGRADE_NOTIFICATION_NR_TIMES_SHOWN =
      "ide.jr7-upgrade.notification-nr-times-shown";

  private static final String PREF_IDE_JR7_UPGRADE_NOTIFICATION_LAST_TIME_SHOWN =
      "ide.jr7-upgrade.notification-last-time-shown";

  /**
   * Together with the next constant: at most two shows, at least seven days apart.
   */
  private static final int IDE_JR7_UPGRADE_NOTIFICATION_MAX_TIMES_SHOWN = 2;

  private static final int IDE_JR7_UPGRADE_NOTIFICATION_DAYS_UNTIL_RESHOW = 7;

  /**
   * These are instance fields, but they read persisted preferences, so the count and time carry
   * over to each new instance.
   */
  private final IntegerPreference nrTimesUpgradeNotificationShownPref = PreferencesWrapper
      .getInstance().getIntegerPref(PREF_IDE_JR7_UPGRADE_NOTIFICATION_NR_TIMES_SHOWN, 0);

  private final LongPreference lastTimeUpgradeNotificationShownPref = PreferencesWrapper
      .getInstance().getLongPref(PREF_IDE_JR7_UPGRADE_NOTIFICATION_LAST_TIME_SHOWN, 0L);

  /**
   * Read once when the class loads; changing the setting later has no effect until the class is
   * loaded again.
   */
  private static final boolean TEST_ALWAYS_SHOW_NOTIFICATION =
      RebelConf.getBooleanOrDefault("rebel.ide.test.always_show_jr7upgrade", false);

  UpgradeToJRebel7Notifier() {
  }

  public static void show() {
    new UpgradeToJRebel7Notifier().showNotification();
  }
  
  public static void setValidUpgrader(boolean shouldSwitchToGriffinAgent) {
    BooleanPreference validUpgrader = PreferencesWrapper
        .getInstance().getBooleanPref(PREF_IDE_JR7_UPGRADE_IS_VALID_UPGRADER, false);
    // Only the first call stores a value; once the preference exists, later calls leave it
    // unchanged.
    if (!validUpgrader.isPresent()) {
      validUpgrader.setValue(shouldSwitchToGriffinAgent);
    }
  }

  private void showNotification() {
    if (shouldSuppressNotification()) {
      return;
    }

    final String title = "Welcome to JRebel 7!";
    // The link identifiers passed to HtmlUtils.link name the actions for opening the upgrade page,
    // closing and dismissing.
    final String body =
        "We have upgraded to a new JRebel agent. " + HtmlUtils
            .link("openJR7UpgradeLink", "See how this affects you.") + "<br>" + "<br>"
            + HtmlUtils.link("closeNotification", "Later") + "&nbsp;"
            + "&nbsp;" + "&nbsp;" + "&nbsp;" + "&nbsp;" + HtmlUtils
                .link("dismissJR7UpgradeNotification",
                    "Don't show this again");

    // The notice is sent once, with a 20-second delay before it first appears, a 13-minute show
    // time and a 3-minute fade-off setting; the condition repeats every suppression check at that
    // point.
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO)
        .setDelayBeforeFirstShow(TimeUnit.SECONDS.toMillis(20))
        .setMessage(new HtmlMessageProducer(title, body))
        .addStateListener(new UserNotificationEventListener() {

          @Override
          public void onNotificationEvent(NotificationEvent event, UserNotifications source,
              Notification notification) {
            // Only SHOWN events count; they feed the maximum-shows and reshow-interval checks
            // below.
            if (NotificationEvent.SHOWN.equals(event)) {
              nrTimesUpgradeNotificationShownPref.increment();
              lastTimeUpgradeNotificationShownPref.setValue(System.currentTimeMillis());
            }

          }

        })
        .setTimeToShowInMilliseconds(TimeUnit.MINUTES.toMillis(13))
        .setTimeToStartFadeoff(TimeUnit.MINUTES.toMillis(3))
        .setCondition((source, notification) -> !shouldSuppressNotification())
        .send();
  }

  boolean shouldSuppressNotification() {
    if (TEST_ALWAYS_SHOW_NOTIFICATION) {
      return false;
    }

    BooleanPreference isJRebel7Upgrader = PreferencesWrapper
        .getInstance().getBooleanPref(PREF_IDE_JR7_UPGRADE_IS_VALID_UPGRADER, false);
    // A preference that was never set reads as false, so users who never went through
    // setValidUpgrader never see the notice.
    if (!isJRebel7Upgrader.getValue()) {
      log.trace("Cannot show upgrade notification as user didn't upgrade to jrebel7");
      return true;
    }

    BooleanPreference hasClickedUpgradeNotificationPref = PreferencesWrapper
        .getInstance().getBooleanPref(PREF_IDE_JR7_UPGRADE_NOTIFICATION_CLICKED, false);
    if (hasClickedUpgradeNotificationPref.getValue()) {
      log.trace("The upgrade notification has been clicked already, skipping...");
      return true;
    }


    // After two SHOWN events the count is 2, which is at least the maximum of 2, so the notice is
    // suppressed.
    if (nrTimesUpgradeNotificationShownPref.getValue() >= IDE_JR7_UPGRADE_NOTIFICATION_MAX_TIMES_SHOWN) {
      log.trace("The upgrade notification has been shown twice already, skipping...");
      return true;
    }

    // The last-shown time defaults to 0, so the first check passes. If the notice was shown 3 days
    // ago, 3 days is under 7 and it is suppressed; at 8 days the check passes.
    if (System.currentTimeMillis() - lastTimeUpgradeNotificationShownPref
        .getValue() < TimeUnit.DAYS.toMillis(IDE_JR7_UPGRADE_NOTIFICATION_DAYS_UNTIL_RESHOW)) {
      log.trace("Showed the onboarding notification less than 2 weeks ago, skipping...");
      return true;
    }

    log.trace("Scheduling onboarding notification.");

    return false;
  }

  /**
   * Once set, shouldSuppressNotification returns true from then on, unless the test flag is on.
   */
  static void setNotificationClicked() {
    PreferencesWrapper
        .getInstance().getBooleanPref(PREF_IDE_JR7_UPGRADE_NOTIFICATION_CLICKED, false).setValue(true);

  }
}
