package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.jdev.JDeveloperProject;
import com.talnolio.jrebel.ide.jdev.remote.JDevRemoteModule;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;
import com.talnolio.jrebel.ide.jdev.xml.RebelXmlUtil;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;
import com.talnolio.jrebel.remoting.event.BaseEventListener;
import com.talnolio.jrebel.remoting.listener.SyncOperationSuccessListener;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import oracle.ide.StandInMain;
import oracle.ide.log.LogManager;
import oracle.ide.model.Project;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

import stubs.remoteserver.RemoteJRebelServer;

import static org.junit.Assert.*;

/**
 * Sync and Test Connection against the remote JRebel server stand-in, with the JDeveloper stand-in playing the IDE:
 * the server address set on the project's JRebel properties page, Run > Sync JRebel Remote Projects.
 */
public class RemoteSyncTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * App project directory in the workspace; write() and configuration() resolve against it.
   */
  private File app;
  private RemoteJRebelServer server;
  /**
   * start(0) lets the server pick a free port, which is kept for the server URL.
   */
  private int port;

  @Before
  public void start() throws Exception {
    System.setProperty("ide.user.dir", tmp.newFolder("ide").getPath());
    File workspace = tmp.newFolder("ws");
    app = new File(workspace, "App");
    // Files are written before StandInMain.start, so the project and its classes and web files
    // exist when the workspace loads and rebel.xml is generated from them.
    write("App.jpr", "");
    write("classes/com/example/A.class", "class A");
    write("classes/com/example/B.class", "class B");
    write("public_html/index.html", "<html/>");
    // Client log messages go to the JRebel console, whose lines the log() checks read; stop() sets
    // the console back to null.
    ConsoleLog.setConsole(JRebelConsole.getInstance());
    StandInMain.start(workspace);
    // rebel.xml for App is generated before each test; rebelXmlErrorsStopTheSync overwrites it.
    RebelXmlUtil.generateRebelXml(project());
  }

  @After
  public void stop() {
    StandInMain.shutdown();
    ConsoleLog.setConsole(null);
    // Tests that stop the server set it to null, so it is not stopped twice.
    if (server != null) {
      server.stop();
    }
  }

  @Test
  public void syncUploadsClassAndWebFilesThenOnlyTheChangedOne() throws Exception {
    startServer(null);
    setServerOnPropertiesPage();

    // Keys are "area:path": classes under classpath, public_html under web; a sorted set makes the
    // order irrelevant.
    assertEquals(set("classpath:com/example/A.class", "classpath:com/example/B.class", "web:index.html"), sync());
    File deployment = server.deploymentDir("App");
    assertEquals("class A", read(new File(deployment, "classpath/com/example/A.class")));
    assertEquals("<html/>", read(new File(deployment, "web/index.html")));

    write("classes/com/example/B.class", "class B changed");
    // The second sync commits only B, whose content changed; unchanged files are not sent again.
    assertEquals(set("classpath:com/example/B.class"), sync());
    assertEquals("class B changed", read(new File(deployment, "classpath/com/example/B.class")));
  }

  @Test
  public void wrongPasswordOrUnreachableServerEndsInTheErrorShown() throws Exception {
    startServer("secret");
    setServerOnPropertiesPage(); // the page sets no server password
    // Only log text written after this offset is searched, so earlier lines cannot satisfy the
    // check.
    int logged = log().length();
    assertNull(sync());
    assertTrue(log(), log().substring(logged).contains("Synchronization failed! " + RemotingException.ErrorCode.ERR_AUTH_FAILED.getMessage()));

    server.stop();
    server = null;
    logged = log().length();
    assertNull(sync());
    assertTrue(log(), log().substring(logged).contains("Synchronization failed! " + RemotingException.ErrorCode.IO_EXCEPTION.getMessage()));
  }

  @Test
  public void testConnectionAnswersForRunningAndStoppedServer() throws Exception {
    startServer(null);
    StandInMain.Page page = pageWithServer("http://127.0.0.1:" + port + "/");

    assertEquals("Connection successful. JRebel " + RemoteJRebelServer.VERSION + " on the server.", testConnection(page));
    server.stop();
    server = null;
    assertTrue(testConnection(page).startsWith(RemotingException.ErrorCode.IO_EXCEPTION.getMessage()));
  }

  /** A URL the page's own check takes, though no http(s) one, is shown again when the page is next opened. */
  @Test
  public void propertiesPageOpensAgainWithTheUrlAsSaved() throws Exception {
    pageWithServer("localhost:8080").confirm();

    StandInMain.Page page = StandInMain.openProjectPage(project());
    assertEquals("localhost:8080", StandInMain.find(page.panel, JTextField.class, null).getText());
  }

  /** The cipher round trip: with the server password kept in the project's settings, requests and answers go encrypted. */
  @Test
  public void syncWithTheServerPasswordGoesEncrypted() throws Exception {
    startServer("secret");
    setServerOnPropertiesPage();
    JDeveloperProject ideModule = new JDeveloperProject(project());
    RemoteServerConfigurations configurations = IdeRemoting.getInstance().getConfigurations();
    RemoteServerConfiguration conf = configurations.getModuleSpecificRemoteServer(ideModule);
    conf.setUseServerAuthentication(true);
    conf.setServerAuthenticationPassword("secret");
    configurations.setModuleSpecificRemoteServer(ideModule, conf);

    // All three files are committed only if the server accepts the password set on the
    // configuration.
    assertEquals(3, sync().size());
    assertEquals("<html/>", read(new File(server.deploymentDir("App"), "web/index.html")));
  }

  @Test
  public void failedUploadRollsBack() throws Exception {
    startServer(null);
    setServerOnPropertiesPage();
    JDeveloperProject ideModule = new JDeveloperProject(project());
    JDevRemoteModule module = new JDevRemoteModule(ideModule, project(), configuration());
    module.collectFilesForSync();
    Transaction transaction = new Transaction(module, IdeRemoting.getInstance().getConfigurations().getModuleSpecificRemoteServer(ideModule));
    List<String> outcome = new ArrayList<String>();
    // The listener makes the upload fail and records each rollback; exactly one is expected.
    transaction.addListener(new BaseEventListener() {
      @Override
      public void transactionUploadBegins(Transaction t) {
        new File(app, "public_html/index.html").delete(); // gone between listing and upload
      }

      @Override
      public void rolledBack(boolean success) {
        outcome.add("rolled back");
      }
    });
    transaction.synchronize();
    transaction.close();
    assertEquals(Collections.singletonList("rolled back"), outcome);
    // Nothing from the failed transaction is left in the deployment.
    assertFalse(new File(server.deploymentDir("App"), "classpath").exists());
  }

  @Test
  public void rebelXmlErrorsStopTheSync() throws Exception {
    // A valid rebel-remote.xml keeps the first three errors on rebel.xml; the last case pairs a
    // valid rebel.xml with an empty rebel-remote.xml.
    write("src/rebel-remote.xml", "<rebel-remote><id>App</id></rebel-remote>");
    write("src/rebel.xml", "<application><classpath><jar name=\"x.jar\"/></classpath></application>");
    assertConfigurationError("JRebel Remoting does not support 'jar' in rebel.xml");
    write("src/rebel.xml", "<application><classpath>");
    assertConfigurationError("Failed to parse rebel.xml");
    write("src/rebel.xml", "<project/>");
    assertConfigurationError("Invalid rebel.xml");
    write("src/rebel.xml", "<application/>");
    write("src/rebel-remote.xml", "<rebel-remote/>");
    assertConfigurationError("Error parsing rebel-remote.xml");
  }

  /**
   * configuration() must throw a ConfigurationError whose message starts with the given text.
   */
  private void assertConfigurationError(String message) {
    try {
      configuration();
      fail("no error for " + message);
    } catch (ConfigurationError e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
  }

  /** The user enables remote server support on the project's JRebel page, enters the server URL and clicks OK. */
  private void setServerOnPropertiesPage() throws Exception {
    pageWithServer("http://127.0.0.1:" + port + "/").confirm();
  }

  /** The project's JRebel page with "Remote server support" ticked and the URL entered, not yet confirmed. */
  private static StandInMain.Page pageWithServer(String url) throws Exception {
    StandInMain.Page page = StandInMain.openProjectPage(project());
    StandInMain.find(page.panel, JCheckBox.class, "Remote server support").setSelected(true);
    StandInMain.find(page.panel, JTextField.class, null).setText(url);
    return page;
  }

  /** The user clicks Test Connection; @return the status the page shows when the check has ended */
  private static String testConnection(StandInMain.Page page) throws Exception {
    JButton button = StandInMain.find(page.panel, JButton.class, "Test Connection");
    button.doClick();
    // The button is disabled while the check runs; wait up to 10 s for it to come back. If the
    // check ended before this point the loop exits at once.
    long end = System.currentTimeMillis() + 10000;
    while (!button.isEnabled() && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    AtomicReference<String> status = new AtomicReference<String>();
    // Labels are read on the event thread, after updates queued there by the check.
    SwingUtilities.invokeAndWait(() -> status.set(labels(page.panel)));
    return status.get();
  }

  /**
   * Depth-first, the first JLabel whose text is neither HTML nor "Server URL" counts as the
   * status; null when there is none.
   */
  private static String labels(Container root) {
    for (Component c : root.getComponents()) {
      if (c instanceof JLabel && ((JLabel) c).getText() != null && !((JLabel) c).getText().startsWith("<html>")
          && !"Server URL".equals(((JLabel) c).getText())) {
        return ((JLabel) c).getText();
      }
      String found = c instanceof Container ? labels((Container) c) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Run > Sync JRebel Remote Projects; @return the remote paths committed, or null if nothing was committed */
  private static TreeSet<String> sync() {
    // The listener fires only on a successful sync, so the value stays null when the sync fails.
    AtomicReference<TreeSet<String>> committed = new AtomicReference<TreeSet<String>>();
    SyncOperationSuccessListener listener = info -> {
      TreeSet<String> paths = new TreeSet<String>();
      for (RebelAction action : info.getTransaction().getChanges()) {
        paths.add(action.rebelFile.getRemotePathKey().toString());
      }
      committed.set(paths);
    };
    IdeRemoting.getInstance().getSyncCompletion().addListener(listener);
    // The result is read right after invoke returns, so the sync has to be done by then; the
    // listener is removed even if invoke throws.
    try {
      StandInMain.invoke("com.talnolio.jrebel.syncToRemote");
    } finally {
      IdeRemoting.getInstance().getSyncCompletion().removeListener(listener);
    }
    return committed.get();
  }

  private void startServer(String password) throws IOException {
    // A fresh deployment root per server; a null password means no server authentication.
    server = new RemoteJRebelServer(tmp.newFolder(), password, null, null);
    port = server.start(0);
  }

  private Configuration configuration() {
    // Built from App's rebel.xml and rebel-remote.xml, with the workspace as parent directory; bad
    // files end in a ConfigurationError.
    return new ConfigurationBuilder(new RebelXmlSource(RebelXmlUtil.getRebelXmlFile(project())),
                                    new RebelRemoteXmlSource(RebelXmlUtil.getRebelRemoteXmlFile(project())), app, app.getParentFile()).build();
  }

  private static Project project() {
    return StandInMain.project("App");
  }

  private static String log() {
    return LogManager.getLogManager().getText();
  }

  private void write(String name, String content) throws IOException {
    File file = new File(app, name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static TreeSet<String> set(String... values) {
    TreeSet<String> set = new TreeSet<String>();
    Collections.addAll(set, values);
    return set;
  }
}
