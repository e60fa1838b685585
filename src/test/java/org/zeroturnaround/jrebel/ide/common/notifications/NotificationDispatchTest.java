package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

/** The rules by which the agent's messages become notifications and console lines. */
public class NotificationDispatchTest {

  private final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
  private final List<String> console = Collections.synchronizedList(new ArrayList<String>());
  private NotificationProtocol protocol;

  @Before
  public void setUp() {
    // Blocked types and UserNotifications are shared state. They are cleared here so blocks and
    // renderers from earlier tests do not carry over.
    NotificationPermissions.resetBlockedTypes();
    UserNotifications.getInstance().reset();
    UserNotifications.getInstance().addUserNotificationRenderer((source, n) -> shown.add(n.getLevel() + " " + n.getMessage(false)));
    ConsoleLog.setConsole(new CapturingConsole(console));
    protocol = new NotificationProtocol("test");
  }

  /**
   * Takes key and value pairs in turn. An odd count throws ArrayIndexOutOfBoundsException.
   */
  private void send(String... keyValues) {
    Map<String, String> params = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      params.put(keyValues[i], keyValues[i + 1]);
    }
    protocol.send(NotificationMessageParser.toIdeMessage(params));
  }

  /** What the queue has shown, sorted: two markers in turn make sure every notification sent before is rendered. */
  private List<String> shownAfterQueue() throws InterruptedException {
    for (String marker : new String[]{"end1", "end2"}) {
      send("type", "marker", "title", marker, "message", "-");
      long end = System.currentTimeMillis() + 5000;
      // Gives up after five seconds per marker, so a lost marker shows as a failed comparison, not
      // a hang.
      while (!shown.contains("INFO " + marker) && System.currentTimeMillis() < end) {
        Thread.sleep(10);
      }
    }
    List<String> result = new ArrayList<>(shown);
    // removeAll drops every copy of each marker line.
    result.removeAll(Arrays.asList("INFO end1", "INFO end2"));
    Collections.sort(result);
    return result;
  }

  @Test
  public void firstTimeOnlyMessagesAreShownOnceButAlwaysLogged() throws Exception {
    send("type", "rebelXmlError", "level", "ERROR", "message", "no dir a");
    send("type", "rebelXmlError", "level", "ERROR", "message", "no dir b");
    send("type", "reloadError", "level", "ERROR", "title", "Reload failed", "message", "class A");
    send("type", "reloadError", "level", "ERROR", "title", "Reload failed", "message", "class B");
    send("type", "update", "title", "New agent", "message", "7.1 is out");
    send("type", "update", "title", "New agent", "message", "7.2 is out");
    // Each first-time type is shown once, and rebel.xml errors use a fixed title. The console gets
    // every error, but nothing for the update messages.
    assertEquals(Arrays.asList("ERROR Errors in rebel.xml", "ERROR Reload failed", "INFO New agent"), shownAfterQueue());
    assertEquals(Arrays.asList("error JRebel: no dir a", "error JRebel: no dir b",
        "error Reload failed: class A", "error Reload failed: class B"), console);
  }

  @Test
  public void leaseUpdateFailureIsShownOnceOtherLicenceServerMessagesEveryTime() throws Exception {
    send("type", "licenseServer", "subtype", "leaseUpdateFailure", "level", "WARN", "title", "Lease", "message", "no server");
    send("type", "licenseServer", "subtype", "leaseUpdateFailure", "level", "WARN", "title", "Lease", "message", "no server");
    send("type", "licenseServer", "title", "Seat", "message", "released");
    send("type", "licenseServer", "title", "Seat", "message", "released");
    // Sorted, so the WARNING line comes last. Both Seat messages are shown.
    assertEquals(Arrays.asList("INFO Seat", "INFO Seat", "WARNING Lease"), shownAfterQueue());
    // All four messages reach the console, repeats included.
    assertEquals(4, console.size());
  }

  @Test
  public void levelsDecideTheNotificationAndTheConsoleLine() throws Exception {
    assertEquals(Level.WARNING, NotificationMessageParser.toIdeMessage(Collections.singletonMap("level", "WARN")).getLevel());
    // SEVERE maps to INFO, not WARNING. OFF still yields the default title JRebel.
    assertEquals(Level.INFO, NotificationMessageParser.toIdeMessage(Collections.singletonMap("level", "SEVERE")).getLevel());
    assertEquals("JRebel", NotificationMessageParser.toIdeMessage(Collections.singletonMap("level", "OFF")).getTitle());
    // An empty message yields no IDE message at all.
    assertNull(NotificationMessageParser.toIdeMessage(Collections.singletonMap("message", "")));

    // At WARN, the rebel.xml title reads Problems instead of Errors.
    send("type", "rebelXmlError", "level", "WARN", "message", "odd dir");
    // Level OFF is neither shown nor logged. The ERROR licensing message on /echo-log reaches only
    // the console.
    send("type", "licensingError", "endpoint", "/echo-log", "level", "OFF", "message", "silent");
    send("type", "licensingError", "endpoint", "/echo-log", "level", "ERROR", "title", "Licensing", "message", "refused");
    assertEquals(Arrays.asList("WARNING Problems in rebel.xml"), shownAfterQueue());
    assertEquals(Arrays.asList("warn JRebel: odd dir", "error Licensing: refused"), console);
  }

  @Test
  public void blockedTypeIsNotShown() throws Exception {
    // Blocking hides the notification but still writes the console line.
    NotificationPermissions.blockNotificationByCommand(NotificationType.REBEL_XML_ERROR.command);
    send("type", "rebelXmlError", "level", "ERROR", "message", "no dir");
    assertEquals(Collections.emptyList(), shownAfterQueue());
    assertEquals(Arrays.asList("error JRebel: no dir"), console);
  }

  /**
   * Records each line as a level word plus text, and the Throwable is dropped.
   */
  static final class CapturingConsole implements ConsoleLog.IdeConsoleLogger {
    private final List<String> lines;

    CapturingConsole(List<String> lines) {
      this.lines = lines;
    }

    public void error(String text, Throwable t) { lines.add("error " + text); }
    public void error(String text) { lines.add("error " + text); }
    public void warn(String text, Throwable t) { lines.add("warn " + text); }
    public void warn(String text) { lines.add("warn " + text); }
    public void info(String text) { lines.add("info " + text); }
    public void debug(String text) { lines.add("debug " + text); }
    public boolean canLogDebug() { return true; }
    public void openConsole() { }
  }
}
