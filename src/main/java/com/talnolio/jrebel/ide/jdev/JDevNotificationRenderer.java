/*
 * Sends common JRebel user notifications to the JRebel console, picking the console method from
 * the notification level and shortening HTML messages to their first line.
 */
package com.talnolio.jrebel.ide.jdev;

import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

class JDevNotificationRenderer implements UserNotificationRenderer {

    @Override
    public void renderNotification(UserNotifications userNotifications, Notification notification) {
        MessageProducer producer = notification.getMessageProducer();
        String msg = notification.getMessage(false);
        if (producer instanceof HtmlMessageProducer) {
            msg = ((HtmlMessageProducer) producer).getBody();
            // HTML bodies are cut at the first line-break tag, so "Reloaded<br/>details" becomes
            // "Reloaded"; a body without "<br" is kept whole.
            msg = StringUtils.substringBefore(msg, "<br");
        }

        JRebelConsole console = JRebelConsole.getInstance();
        // ERROR, WARNING and INFO map to the matching console methods.
        switch (notification.getLevel()) {
            case ERROR:
                console.error(msg);
                break;
            case WARNING:
                console.warn(msg);
                break;
            case INFO:
                console.info(msg);
                break;
            // Any other level is written as debug output.
            default:
                console.debug(msg);
                break;
        }
    }
}
