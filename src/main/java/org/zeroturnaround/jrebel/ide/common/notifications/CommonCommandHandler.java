package org.zeroturnaround.jrebel.ide.common.notifications;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingImpl;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Normally you can register command in specific backend client.
 * But there are some common commands. This class handles those commands for all backends by centralized switch statement
 */
public class CommonCommandHandler {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(CommonCommandHandler.class);

    /**
     * Should it dismiss the notification when user clicks it's links?
     */
    public static boolean shouldDismissNotification(@NotNull String link) {
        if (Command.CLOSE_NOTIFICATION.equals(link)) {
            return true;
        }
        NotificationLinkListener listener = UserNotifications.getInstance().getLinkClickListener(link);
        if (listener instanceof NotificationLinkListener.DoNotCloseOnClick) {
            return false;
        }

        return true;
    }

    /**
     * Handles common user actions - clicking different commands.
     * Do not use this every time - use only in case notification action can be both fired from the toolcontent window & modal notification.
     * Or internal IDE logic that is executed on user interaction with the open notification.
     */
    public static boolean handle(@NotNull String link) {
        if (Command.CLOSE_NOTIFICATION.equals(link)) {
            return true;
        }
        if (Command.DISMISS_SUPPORT_DIALOG_ONBOARDING.equals(link)) {
            PreferencesWrapper.getInstance()
                    .getBooleanPref("ide-support.onboarding-notification-clicked", false)
                    .setValue(true);
            return true;
        }

        if (Command.OPEN_SUPPORT_DIALOG.equals(link)) {
            PreferencesWrapper.getInstance()
                    .getBooleanPref("ide-support.onboarding-notification-clicked", false)
                    .setValue(true);

            // show modal dialog but leave notification window open
            return false;
        }

        if (Command.PROLONG_OFFLINE_SEAT.equals(link)) {
            try {
                int duration = JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault();
                JRebelLicensingImpl.getInstance().goOffline(duration);
            } catch (Exception e) {
                log.warn("Failed to acquire offline seat from License Server.", e);
                UserNotifications.getInstance()
                        .startNotification(Repeat.ONCE, Area.LICENSING, Level.ERROR)
                        .setMessage(new HtmlMessageProducer("JRebel offline license failed", "Failed to acquire offline seat from License Server. Check the log for details."))
                        .send();
            }
            return true;
        } else if (NotificationPermissions.isBlockCommand(link)) {
            NotificationPermissions.blockNotificationByCommand(link);
            return true;
        } else if (handleCustomLinkClickListener(link)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the custom click listener registered for the link, if there is one.
     */
    private static boolean handleCustomLinkClickListener(String link) {
        NotificationLinkListener listener = UserNotifications.getInstance().getLinkClickListener(link);
        if (listener != null) {
            listener.onClick();
        }
        return listener != null;
    }

}
