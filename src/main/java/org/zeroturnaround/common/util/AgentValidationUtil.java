package org.zeroturnaround.common.util;

import java.io.File;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.JarUtil;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Checks that a user-selected (external) agent is a jrebel.jar: an existing jar whose manifest names it "jrebel".
 */
public class AgentValidationUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(AgentValidationUtil.class);

  public static boolean isValidJRebelPath(@Nullable File jar) {
    return jar != null && jar.isFile() && "jrebel".equals(JarUtil.getJarSpecificationTitle(jar));
  }

  /** Tells the user when the selected agent is not a jrebel.jar. */
  public static void validateJRebelPath(@Nullable String path) {
    if (path != null && isValidJRebelPath(new File(path))) {
      return;
    }
    log.warn("The selected JRebel agent is not a valid jrebel.jar: {}", path);
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.JREBEL, Level.ERROR)
        .setMessage(new HtmlMessageProducer("Invalid JRebel agent",
            "The selected jrebel.jar is not valid: " + path + "<br />Choose another one in the JRebel preferences."))
        .immediate()
        .send();
  }
}
