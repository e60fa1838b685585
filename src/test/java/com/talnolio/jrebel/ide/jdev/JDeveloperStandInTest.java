package com.talnolio.jrebel.ide.jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import com.talnolio.jrebel.ide.jdev.config.project.JRebelContextMenuListener;
import com.talnolio.jrebel.ide.jdev.whatsnew.WhatsNewDialog;

import oracle.ide.Ide;
import oracle.ide.StandInMain;
import oracle.ide.config.Preferences;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Project;
import oracle.ide.navigator.NavigatorManager;
import oracle.javatools.data.HashStructure;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The add-in's actions and pages, as registered by its extension.xml, with the JDeveloper stand-in playing the IDE.
 */
public class JDeveloperStandInTest {

  private static final String TOGGLE = "com.talnolio.jrebel.enableDisableJrebel";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private File workspace;

  @BeforeClass
  public static void jrebelHome() throws Exception {
    System.setProperty("rebel.base", Files.createTempDirectory("jrebel-base").toString());
  }

  @Before
  public void start() throws Exception {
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

  private void restart() throws Exception {
    StandInMain.shutdown();
    StandInMain.start(workspace);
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
    assertFalse(toggle.getState());

    StandInMain.invoke(TOGGLE);
    assertEquals("Disable JRebel", toggle.getValue(Action.NAME));
    assertTrue(((ImageIcon) toggle.getValue(Action.SMALL_ICON)).getDescription().endsWith("jrebel_toggle.png"));
  }

  @Test
  public void projectContextMenuEnablesAndDisablesJRebelForTheProject() throws Exception {
    NavigatorManager.getWorkspaceNavigatorManager().addContextMenuListener(new JRebelContextMenuListener(), null);
    Project app = StandInMain.project("App");
    File rebelXml = new File(workspace, "App/src/rebel.xml");

    StandInMain.clickProjectMenuItem(app);
    String xml = new String(Files.readAllBytes(rebelXml.toPath()), StandardCharsets.UTF_8);
    assertTrue(xml, xml.contains("<classpath>\n    <dir name=\"" + new File(workspace, "App/classes").getAbsolutePath() + "\"/>"));
    JMenu jrebel = (JMenu) StandInMain.showProjectMenu(app).getGUI(true).getComponent(0);
    assertEquals("Disable JRebel", jrebel.getItem(0).getText());

    StandInMain.clickProjectMenuItem(app);
    assertFalse(rebelXml.exists());
  }

  @Test
  public void preferencesPageSavesAgentPathAndDebuggerSupport() throws Exception {
    StandInMain.Page page = StandInMain.openPreferencesPage();
    StandInMain.find(page.panel, JRadioButton.class, "Other jrebel.jar").setSelected(true);
    StandInMain.find(page.panel, JTextField.class, null).setText("/opt/jrebel/jrebel.jar");
    StandInMain.find(page.panel, JCheckBox.class, "Enable the JRebel debugger integration").setSelected(false);
    page.confirm();

    Preferences.reload();
    HashStructure prefs = Preferences.getPreferences().getProperties();
    assertEquals("/opt/jrebel/jrebel.jar", prefs.getString("JREBEL_JAR_PATH"));
    assertEquals("other", prefs.getString("JREBEL_AGENT_SELECTION"));
    assertEquals("false", prefs.getString("ENABLE_DEBUGGER_SUPPORT"));
  }

  @Test
  public void whatsNewShowsOnceAfterAnUpdate() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    closeWhatsNew();
    Preferences.getPreferences().getProperties().putString("WHATS_NEW_SEEN_VERSION", String.valueOf(WhatsNewDialog.VERSION - 1));
    openMainWindow();
    assertEquals(1, closeWhatsNew());

    restart();
    openMainWindow();
    assertEquals(0, closeWhatsNew());
  }

  // The listeners below are those that RebelAddin.initialize() registers.

  /** The main window opens. */
  private static void openMainWindow() {
    Ide.addIdeListener(new JDevIdeListener());
    Ide.fireMainWindowOpened();
  }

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
