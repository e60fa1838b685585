package com.talnolio.jrebel.ide.jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import com.talnolio.jrebel.ide.jdev.whatsnew.WhatsNewDialog;

import oracle.ide.Ide;
import oracle.ide.StandInMain;
import oracle.ide.config.Preferences;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Project;
import oracle.ide.log.LogManager;
import oracle.javatools.data.HashStructure;
import oracle.javatools.ui.balloon.Balloon;
import oracle.jdeveloper.library.JDK;
import oracle.jdeveloper.runner.JRunProcess;
import oracle.jdeveloper.runner.JStarter;

import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.http.server.IDEPluginHttpServerHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The add-in started from its extension.xml, and its actions and pages, with the JDeveloper stand-in playing the IDE.
 */
public class JDeveloperStandInTest {

  /**
   * Action id of the toolbar toggle; it is looked up again after each restart.
   */
  private static final String TOGGLE = "com.talnolio.jrebel.enableDisableJrebel";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private File workspace;

  @BeforeClass
  public static void jrebelHome() throws Exception {
    // Set once per class, so every test uses the same JRebel base directory in a temporary folder.
    System.setProperty("rebel.base", Files.createTempDirectory("jrebel-base").toString());
  }

  @Before
  public void start() throws Exception {
    // A fresh IDE user directory per test, so preferences and the what's-new seen version never
    // carry over between tests.
    System.setProperty("ide.user.dir", tmp.newFolder("ide").getPath());
    workspace = tmp.newFolder("ws");
    new File(workspace, "App").mkdirs();
    new File(workspace, "App/App.jpr").createNewFile();
    StandInMain.start(workspace);
  }

  @After
  public void stop() {
    StandInMain.shutdown();
  }

  /**
   * Keeps ide.user.dir and the workspace, so what the add-in saved before shutdown is what it
   * starts with.
   */
  private void restart() throws Exception {
    StandInMain.shutdown();
    StandInMain.start(workspace);
  }

  @Test
  public void addinStartsFromItsManifestAndRegistersItsParts() throws Exception {
    String console = LogManager.getLogManager().getText();
    assertFalse(console, console.contains("Initialization failed"));
    // With no license the add-in reports it in a balloon at startup; the balloon click test relies
    // on this balloon too.
    assertTrue(console, console.contains("[balloon] JRebel: JRebel has no valid license."));
    assertNotNull(JRebelClientSettings.getFirstInstallTimestamp());
    assertEquals("embedded", PreferencesWrapper.getInstance().getStringPref("ide.agent.source", "").getValue());

    // the project run gets JRebel's agent from the registered option provider
    Project app = StandInMain.project("App");
    // Command line of the run the IDE would start for App; the embedded agent lies under the
    // Oracle home, so that path must appear in it.
    String run = String.join(" ", new JRunProcess(new JStarter(), new JDK(new File(System.getProperty("java.home"))), app).commandLine());
    assertTrue(run, run.contains(new File(System.getProperty("oracle.home")).getAbsolutePath()));
    // the project's context menu has the JRebel submenu
    assertEquals("JRebel", ((JMenu) StandInMain.showProjectMenu(app).getGUI(true).getComponent(0)).getText());
    // the agent's notification reaches the JRebel console through the notification server and the renderer
    URL url = new URL(IDEPluginHttpServerHolder.getInstance().getNotificationUrl() + "/?type=other&message=agent+says+hi");
    assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
    // The log line is written after the server has answered, so poll for up to 5 s.
    long end = System.currentTimeMillis() + 5000;
    while (!LogManager.getLogManager().getText().contains("JRebel INFO: agent says hi") && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertTrue(LogManager.getLogManager().getText().contains("JRebel INFO: agent says hi"));
  }

  @Test
  public void toolbarToggleFlipsJRebelAndSurvivesRestart() throws Exception {
    assertEquals("Disable JRebel", StandInMain.action(TOGGLE).getValue(Action.NAME));

    StandInMain.invoke(TOGGLE);
    IdeAction toggle = StandInMain.action(TOGGLE);
    assertEquals("Enable JRebel", toggle.getValue(Action.NAME));
    assertTrue(((ImageIcon) toggle.getValue(Action.SMALL_ICON)).getDescription().endsWith("jrebel_toggle_disabled.png"));

    restart();
    toggle = StandInMain.action(TOGGLE);
    assertEquals("Enable JRebel", toggle.getValue(Action.NAME));
    // The disabled choice must survive the restart both as the label and as the action's state.
    assertFalse(toggle.getState());

    // Within one run the same action instance changes its name and icon; only a restart needs a
    // fresh lookup.
    StandInMain.invoke(TOGGLE);
    assertEquals("Disable JRebel", toggle.getValue(Action.NAME));
    assertTrue(((ImageIcon) toggle.getValue(Action.SMALL_ICON)).getDescription().endsWith("jrebel_toggle.png"));
  }

  @Test
  public void projectContextMenuEnablesAndDisablesJRebelForTheProject() throws Exception {
    Project app = StandInMain.project("App");
    File rebelXml = new File(workspace, "App/src/rebel.xml");

    // The first click enables JRebel for the project and writes src/rebel.xml with App/classes as
    // its classpath dir; the second click disables it and deletes the file.
    StandInMain.clickProjectMenuItem(app);
    String xml = new String(Files.readAllBytes(rebelXml.toPath()), StandardCharsets.UTF_8);
    assertTrue(xml, xml.contains("<classpath>\n    <dir name=\"" + new File(workspace, "App/classes").getAbsolutePath() + "\"/>"));
    JMenu jrebel = (JMenu) StandInMain.showProjectMenu(app).getGUI(true).getComponent(0);
    assertEquals("Disable JRebel", jrebel.getItem(0).getText());

    StandInMain.clickProjectMenuItem(app);
    assertFalse(rebelXml.exists());
  }

  /** "Generate rebel.xml" on a project's JRebel page writes that project's rebel.xml, whichever project is active. */
  @Test
  public void projectPageGeneratesTheRebelXmlOfItsOwnProject() throws Exception {
    new File(workspace, "Other").mkdirs();
    new File(workspace, "Other/Other.jpr").createNewFile();
    // Restart so the newly created Other project is loaded into the workspace.
    restart();
    StandInMain.Page page = StandInMain.openProjectPage(StandInMain.project("App"));
    // Other becomes active after the page is open, so the button has to act on the page's own
    // project.
    Ide.setActiveProject(StandInMain.project("Other"));

    StandInMain.find(page.panel, JButton.class, "Generate rebel.xml").doClick();
    assertTrue(new File(workspace, "App/src/rebel.xml").exists());
    assertFalse(new File(workspace, "Other/src/rebel.xml").exists());
  }

  @Test
  public void preferencesPageSavesAgentPathAndDebuggerSupport() throws Exception {
    StandInMain.Page page = StandInMain.openPreferencesPage();
    StandInMain.find(page.panel, JRadioButton.class, "Other jrebel.jar").setSelected(true);
    StandInMain.find(page.panel, JTextField.class, null).setText("/opt/jrebel/jrebel.jar");
    StandInMain.find(page.panel, JCheckBox.class, "Enable the JRebel debugger integration").setSelected(false);
    page.confirm();

    // Reload from disk so the checks see what confirm saved, not values still held in memory.
    Preferences.reload();
    HashStructure prefs = Preferences.getPreferences().getProperties();
    assertEquals("/opt/jrebel/jrebel.jar", prefs.getString("JREBEL_JAR_PATH"));
    // The "Other jrebel.jar" radio button is stored as "other".
    assertEquals("other", prefs.getString("JREBEL_AGENT_SELECTION"));
    assertEquals("false", prefs.getString("ENABLE_DEBUGGER_SUPPORT"));
  }

  @Test
  public void whatsNewShowsOnceAfterAnUpdate() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    // Disposes a dialog already shown at startup, so the count below comes only from the
    // main-window event.
    closeWhatsNew();
    // A seen version one below the current counts as an update, so the next main-window open shows
    // the dialog exactly once.
    Preferences.getPreferences().getProperties().putString("WHATS_NEW_SEEN_VERSION", String.valueOf(WhatsNewDialog.VERSION - 1));
    openMainWindow();
    assertEquals(1, closeWhatsNew());

    restart();
    openMainWindow();
    // After the restart the seen version is the current one, so no dialog.
    assertEquals(0, closeWhatsNew());
  }

  @Test
  public void clickOnTheLicenseBalloonRemovesItsStatusBarIcon() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    // Windows and the status bar are Swing components, so they are read and clicked on the event
    // thread.
    SwingUtilities.invokeAndWait(() -> {
      JComponent tray = Ide.getStatusBar().getToolbar();
      int icons = tray.getComponentCount();
      for (Window w : Window.getWindows()) {
        // A showing balloon is a JWindow whose first content component is the Balloon.
        Component content = w instanceof JWindow && w.isShowing() ? ((JWindow) w).getContentPane().getComponent(0) : null;
        if (content instanceof Balloon) {
          Balloon balloon = (Balloon) content;
          assertTrue(balloon.asText(), balloon.asText().contains("JRebel has no valid license."));
          balloon.dispatchEvent(new MouseEvent(balloon, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
        }
      }
      // One click removes exactly one status bar icon; this expects a single license balloon to be
      // showing.
      assertEquals(icons - 1, tray.getComponentCount());
    });
  }

  /** The main window opens. */
  private static void openMainWindow() {
    Ide.fireMainWindowOpened();
  }

  /**
   * Disposes every showing WhatsNewDialog and returns how many there were.
   */
  private static int closeWhatsNew() {
    int shown = 0;
    for (Window w : Window.getWindows()) {
      if (w instanceof WhatsNewDialog && w.isShowing()) {
        shown++;
        w.dispose();
      }
    }
    return shown;
  }
}
