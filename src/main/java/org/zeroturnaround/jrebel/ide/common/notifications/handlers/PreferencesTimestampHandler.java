/*
 * Records in preferences that an agent notification arrived, for every message, but writes at most
 * about once per minute. It always reports the message as not handled.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;

public class PreferencesTimestampHandler implements NotificationHandler {

  private static final long WAIT_BEFORE_UPDATING_PREFS_ABOUT_NOTIFICATION =
    TimeUnit.MINUTES.toMillis(1L);

  private long lastValidNotificationTimestamp = 0;

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    updateTimestampInPrefsAboutNewNotification();
    return false;
  }

  private void updateTimestampInPrefsAboutNewNotification() {
    // Starting from 0, the first call always writes. For example, after a write at time T, calls
    // up to T+60000 ms are skipped and the next later call writes again.
    if (System.currentTimeMillis() > lastValidNotificationTimestamp + WAIT_BEFORE_UPDATING_PREFS_ABOUT_NOTIFICATION) {
      lastValidNotificationTimestamp = System.currentTimeMillis();
      PreferencesHelper.updateLastAgentNotificationTimestamp();
    }
  }
}
