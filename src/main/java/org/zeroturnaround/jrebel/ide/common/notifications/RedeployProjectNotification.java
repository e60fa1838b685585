/*
 * Builds and sends, right away, a one-time info notification asking the user to redeploy after
 * enabling JRebel or remote server support. The boolean flag picks both the body text and the
 * area. The body ends with two HTML links: one closes the notification, the other sends this
 * notification type's command.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RedeployProjectNotification {

  public static void show(boolean remoteEnabled) {
    String title = "JRebel enabled";

    UserNotifications.getInstance().startNotification(Repeat.ONCE, getArea(remoteEnabled), Level.INFO)
        .setMessage(new HtmlMessageProducer(title, getBody(remoteEnabled)))
        .setTimeToShowInMilliseconds(TimeUnit.SECONDS.toMillis(30))
        .setType(NotificationType.REDEPLOY_AFTER_ENABLING)
        .immediate()
        .send();
  }

  private static String getBody(boolean remoteEnabled) {
    StringBuilder sb = new StringBuilder();
    if (remoteEnabled) {
      sb.append("Redeploy the project to remote server after enabling remote server support to apply configuration changes.");
    }
    else {
      sb.append("Redeploy the project after enabling JRebel to apply configuration changes.");
    }
    sb.append("<br><br>")
        .append(HtmlUtils.link("closeNotification", "Got it"))
        .append(HtmlUtils.whiteSpace(4))
        .append(HtmlUtils.link(NotificationType.REDEPLOY_AFTER_ENABLING.command, "Don't show this again"));
    return sb.toString();
  }

  private static Area getArea(boolean remoteEnabled) {
    return remoteEnabled ? Area.REMOTING : Area.JREBEL;
  }

}
