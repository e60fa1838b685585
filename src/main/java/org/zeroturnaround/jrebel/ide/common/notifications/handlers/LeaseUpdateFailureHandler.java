/*
 * Takes every LICENSE_SERVER message. The lease-update-failure subtype is shown only until
 * LicenseNotifier records that one has been shown, while any other LICENSE_SERVER message is
 * always shown.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

public class LeaseUpdateFailureHandler extends AbstractHandler {

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    if (isSameType(IDENotifications.IDENotificationType.LICENSE_SERVER, message)) {
      if (isSameTypeAndSubtype(IDENotifications.IDENotificationType.LICENSE_SERVER_LEASE_UPDATE_FAILURE, message)) {
        if (canShowLeaseUpdateFailure()) {
          showNotification(message, serverId);
          LicenseNotifier.getInstance().setHasShownLeaseUpdateFailure();
        }
      }
      else {
        showNotification(message, serverId);
      }
      // Console logging happens even when the failure notification was suppressed.
      logToConsole(message);
      return true;
    }
    return false;
  }

  private boolean canShowLeaseUpdateFailure() {
    return !LicenseNotifier.getInstance().isHasShownLeaseUpdateFailure();
  }

}
