package org.zeroturnaround.jrebel.client.notifications;

import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class MiscNotifications {

  public static void showSwitchedToGriffinAgentBecauseOfJava9() {
    String title = "Switched to JRebel Agent";
    String body = "JRebel has switched Legacy Agent to JRebel Agent. Legacy Agent does not support this JDK.<br/><br/>" +
      HtmlUtils.link("openAdvancedPage", "Review configuration");
    UserNotifications.getInstance()
            .startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
            .setMessage(new HtmlMessageProducer(title, body))
            .immediate()
            .send();
  }
}
