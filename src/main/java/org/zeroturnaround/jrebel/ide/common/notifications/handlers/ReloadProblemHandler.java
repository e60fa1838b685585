package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.jrebel.ide.common.notifications.Command;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;

/**
 * A class the agent failed to reload: the first failure is shown, every one goes to the JRebel console.
 */
public class ReloadProblemHandler extends AbstractHandler {

  static final String TYPE_RELOAD_ERROR = "reloadError";

  private final AtomicBoolean hasShownFirstReloadProblemNotification = new AtomicBoolean(false);

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    if (TYPE_RELOAD_ERROR.equals(message.getType())) {
      if (hasShownFirstReloadProblemNotification.compareAndSet(false, true)) {
        String body = "Reloading failed. Check " + HtmlUtils.link(Command.OPEN_JREBEL_CONSOLE, "JRebel Console") + " for details.";
        showNotification(message.getLevel(), new HtmlMessageProducer(message.getTitle(), body), null, serverId);
      }
      if (message.getMessage() != null) {
        logToConsole(message);
      }
      return true;
    }
    return false;
  }

}
