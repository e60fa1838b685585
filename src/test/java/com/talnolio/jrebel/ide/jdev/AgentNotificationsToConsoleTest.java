package com.talnolio.jrebel.ide.jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.talnolio.jrebel.ide.jdev.config.spi.JDeveloperClientAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import oracle.ide.log.LogManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.ide.common.http.server.IDEPluginHttpServerHolder;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationPermissions;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;

/** The agent's requests to the plug-in's notification server end up as lines in JDeveloper's log window. */
public class AgentNotificationsToConsoleTest {

  /**
   * Notification server base URL, read once after the renderer is registered; each request appends
   * its own path and query to it.
   */
  private static String url;

  @BeforeClass
  public static void startAddinParts() throws Exception {
    // The test reads JDeveloper's log window, so console logging is switched on before anything
    // can be rendered.
    JRebelConfiguration.getDefault().consoleLogging().setValue(true);
    JDeveloperClientAdapter.init();
    UserNotifications.getInstance().addUserNotificationRenderer(new JDevNotificationRenderer());
    // Starts with no blocked types, so only the block set inside the test hides a notification.
    NotificationPermissions.resetBlockedTypes();
    url = IDEPluginHttpServerHolder.getInstance().getNotificationUrl();
  }

  private static int request(String pathAndQuery) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url + pathAndQuery).openConnection();
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    return connection.getResponseCode();
  }

  /**
   * A line may appear after the HTTP answer, so the log is polled every 20 ms for up to 5 s; on
   * timeout the failure shows the whole log.
   */
  private static void awaitLine(String line) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (!LogManager.getLogManager().getText().contains(line)) {
      if (System.currentTimeMillis() > end) {
        fail("'" + line + "' not in the log:\n" + LogManager.getLogManager().getText());
      }
      Thread.sleep(20);
    }
  }

  @Test
  public void agentRequestsReachTheJRebelConsole() throws Exception {
    assertEquals(200, request("/?type=rebelXmlError&level=ERROR&message=Directory+%2Fapp%2Fclasses+does+not+exist"));
    // A rebelXmlError gives two lines: the fixed summary with the console link, then the message
    // itself after a "JRebel:" prefix.
    awaitLine("JRebel ERROR: Errors occurred while reading rebel.xml. Check <a href=\"openJRebelConsole\">JRebel Console</a> for details.\n");
    awaitLine("JRebel ERROR: JRebel: Directory /app/classes does not exist");

    assertEquals(200, request("/echo-log?type=log&subtype=echo&level=WARN&title=Agent&message=Reloading+class+a.B"));
    awaitLine("JRebel WARN: Agent: Reloading class a.B");

    assertEquals(200, request("/?type=licenseServer&level=WARN&title=License+server&message=Seat+released"));
    awaitLine("JRebel WARN: Seat released");

    assertEquals(200, request("/?type=reloadError&level=ERROR&title=Reload+failed&message=a.B+has+a+new+superclass"));
    awaitLine("JRebel ERROR: Reloading failed. Check");
    awaitLine("JRebel ERROR: Reload failed: a.B has a new superclass");

    // A repeated type parameter, and any path other than the root or /echo-log, are refused with
    // 404.
    assertEquals(404, request("/?type=update&type=update"));
    assertEquals(404, request("/notify?type=update"));

    // The blocked update is still answered 200 but never rendered; the "other" notification after
    // it shows rendering has moved past it, so the absence check cannot pass just because it ran
    // too early.
    NotificationPermissions.blockNotificationByCommand(NotificationType.NEW_STABLE_AGENT_VERSION_AVAILABLE.command);
    assertEquals(200, request("/?type=update&title=New+agent&message=JRebel+2099.1+is+out"));
    assertEquals(200, request("/?type=other&message=after+the+blocked+one"));
    awaitLine("JRebel INFO: after the blocked one");
    assertFalse(LogManager.getLogManager().getText().contains("2099.1"));
  }
}
