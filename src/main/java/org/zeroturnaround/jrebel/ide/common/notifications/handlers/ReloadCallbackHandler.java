package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

/**
 * The agent's callbacks (application started, configured, class reloaded): the registered listeners have run on them
 * already; the user is told of the first reload only.
 */
public class ReloadCallbackHandler extends AbstractHandler {

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    if (isSameTypeAndSubtype(IDENotifications.IDENotificationType.RELOAD_CALLBACK, message)) {
      BooleanPreference seenFirstReload = PreferencesWrapper.getInstance()
        .getBooleanPref(PreferencesHelper.SEEN_FIRST_RELOAD_NOTIFICATION, false);
      if (!seenFirstReload.getValue() && message.getMessage() != null) {
        seenFirstReload.setValue(true);
        showNotification(message, serverId);
      }
      return true;
    }
    return isSameTypeAndSubtype(IDENotifications.IDENotificationType.STARTED_CALLBACK, message)
      || isSameTypeAndSubtype(IDENotifications.IDENotificationType.CONFIGURED_CALLBACK, message);
  }

}
