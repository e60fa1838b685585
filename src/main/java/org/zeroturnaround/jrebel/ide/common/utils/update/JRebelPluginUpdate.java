package org.zeroturnaround.jrebel.ide.common.utils.update;

import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersion;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;

/**
 * Tells the user when a newer version of the plug-in than the installed one is released.
 */
public class JRebelPluginUpdate {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelPluginUpdate.class);

  public void startNewVersionCheck() {
    String installed = JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion();
    Version latest = PluginLatestVersion.findLatestVersion();
    log.debug("New version check: installed {}, latest {}", installed, latest);
    if (latest == null || !Version.isValidVersionFormat(installed) || !latest.isAfter(new Version(installed))) {
      return;
    }
    String body = String.format("JRebel %s is available (installed: %s). Update the plug-in in the IDE.<br /><br />%s",
        latest, installed, HtmlUtils.link(NotificationType.NEW_PLUGIN_VERSION_AVAILABLE.command, "Don't show this again"));
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .setType(NotificationType.NEW_PLUGIN_VERSION_AVAILABLE)
        .setMessage(new HtmlMessageProducer("New JRebel version available", body))
        .immediate()
        .send();
  }
}
