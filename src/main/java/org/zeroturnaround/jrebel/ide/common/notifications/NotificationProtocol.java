/*
 * Dispatches a parsed notification message to a chain of handlers, passing along the server id
 * given at construction. Messages whose endpoint is "/echo-log" go only to the console handler
 * list, and all others go to the main list. Within a list, handlers are tried in order, and
 * dispatch stops at the first one that returns true, so the list order sets precedence.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.BuildInfoLoggingHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.EchoLogHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.GlobalNotificationsHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.LeaseUpdateFailureHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.LicensingErrorHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.NewStableAgentAvailableHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.NotificationHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.PreferencesTimestampHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.RebelXmlProblemHander;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.ReloadCallbackHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.ReloadProblemHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.TerminalNotificationHandler;

public class NotificationProtocol {

  public static final String KEY_NOTIFICATION_SERVER_ID = "notificationServerId";
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NotificationProtocol.class);
  /**
   * Order matters: a handler that claims a message stops any later handler from seeing it.
   * Arrays.asList gives a fixed-size list, so handlers cannot be added or removed at runtime.
   */
  private final List<NotificationHandler> handlerList = Arrays.asList(
          new PreferencesTimestampHandler(), GlobalNotificationsHandler.getInstance(), new NewStableAgentAvailableHandler(),
          new BuildInfoLoggingHandler(),
          new RebelXmlProblemHander(),
          new ReloadCallbackHandler(),
          new ReloadProblemHandler(),
          new LeaseUpdateFailureHandler(),
          new TerminalNotificationHandler());
  private final List<NotificationHandler> consoleHandlerList = Arrays.asList(new EchoLogHandler(), new LicensingErrorHandler());
  private final String serverId;

  public NotificationProtocol(String serverId) {
    this.serverId = serverId;
  }

  /**
   * A null message is logged and then dropped without reaching any handler. If no handler returns
   * true, the message is ignored with no further logging.
   */
  public void send(@Nullable NotificationMessage ideMessage) {
    log.debug("Got message: {}", ideMessage);
    if (ideMessage == null) return;
    if ("/echo-log".equals(ideMessage.getEndpoint())) {
      for (NotificationHandler handler : consoleHandlerList) {
        if (handler.handle(ideMessage, serverId)) return;
      }
    } else {
      for (NotificationHandler handler : handlerList) {
        if (handler.handle(ideMessage, serverId)) return;
      }
    }
  }
}
