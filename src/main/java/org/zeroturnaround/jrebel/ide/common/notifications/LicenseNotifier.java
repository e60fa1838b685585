package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * Licence notifications: JRebel activated (once), licence expired (once until a valid licence comes again),
 * and whether the licence server's lease update failure has been shown in this session.
 */
public class LicenseNotifier {

  private static final LicenseNotifier INSTANCE = new LicenseNotifier();

  private static final String PREF_ACTIVATED_SHOWN = "ide.notifications.activated.shown";
  private static final String PREF_EXPIRED_SHOWN = "ide.notifications.licenseExpired.shown";

  private final AtomicBoolean hasShownLeaseUpdateFailure = new AtomicBoolean(false);

  public static LicenseNotifier getInstance() {
    return INSTANCE;
  }

  /**
   * Listens for licence changes to tell the user when the licence has expired.
   */
  public static void init() {
    Watcher.listenForLicenseChange(INSTANCE::showExpiredLicenseNotificationIfNeeded);
  }

  public static void resetExpiredLicenseNotificationShowing() {
    getPref(PREF_EXPIRED_SHOWN).setValue(false);
  }

  public void showJRebelActivatedNotification() {
    BooleanPreference shown = getPref(PREF_ACTIVATED_SHOWN);
    if (shown.getValue()) return;
    shown.setValue(true);
    send(Level.INFO, "JRebel activated", "JRebel is activated and ready to use.");
  }

  public boolean isHasShownLeaseUpdateFailure() {
    return hasShownLeaseUpdateFailure.get();
  }

  public void setHasShownLeaseUpdateFailure() {
    hasShownLeaseUpdateFailure.set(true);
  }

  private void showExpiredLicenseNotificationIfNeeded(LicensingStatus status) {
    BooleanPreference shown = getPref(PREF_EXPIRED_SHOWN);
    if (!status.isExpired() || shown.getValue()) return;
    shown.setValue(true);
    send(Level.ERROR, "JRebel license expired", "<a href=\"" + WebLink.JREBEL_RENEW_LICENSE + "\">Renew</a> or <a href=\""
        + Command.OPEN_LICENSE_ACTIVATION_ENTER_LICENSE + "\">enter license.</a>");
  }

  private static void send(Level level, String title, String body) {
    UserNotifications.getInstance()
      .startNotification(Repeat.ONCE, Area.LICENSING, level)
      .setMessage(new HtmlMessageProducer(title, body))
      .immediate()
      .send();
  }

  private static BooleanPreference getPref(String key) {
    return PreferencesWrapper.getInstance().getBooleanPref(key, false);
  }
}
