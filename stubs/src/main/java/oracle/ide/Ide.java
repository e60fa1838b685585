// Stand-in for JDeveloper's API (oracle.ide.Ide): the IDE itself. Its workspaces are folders it is given; its
// main window is a Swing frame (none when headless), with the toolbar, the log and the status bar.
package oracle.ide;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import oracle.ide.log.LogManager;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.model.Workspaces;

public final class Ide {

  private static final List<IdeListener> listeners = new CopyOnWriteArrayList<>();
  private static final Map<String, Integer> cmdIds = new ConcurrentHashMap<>();
  private static volatile Workspaces workspaces = new Workspaces();
  private static volatile Project activeProject;
  private static volatile StatusBar statusBar = new StatusBar();
  private static volatile JToolBar mainToolbar = new JToolBar();
  private static volatile JMenuBar menuBar = new JMenuBar();
  private static JFrame mainWindow;

  private Ide() {
  }

  public static void addIdeListener(IdeListener listener) {
    listeners.add(listener);
  }

  /** The command id of an action the extensions declared, or null. */
  public static Integer findCmdID(String actionId) {
    return cmdIds.get(actionId);
  }

  public static Workspaces getWorkspaces() {
    return workspaces;
  }

  public static Project getActiveProject() {
    return activeProject;
  }

  /** The main window; null when there is no display. */
  public static synchronized Frame getMainWindow() {
    if (mainWindow == null && !GraphicsEnvironment.isHeadless()) {
      mainWindow = new JFrame("JDeveloper (stand-in)");
      mainWindow.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      mainWindow.setJMenuBar(menuBar);
      mainWindow.add(mainToolbar, BorderLayout.NORTH);
      JTextArea log = new JTextArea(20, 100);
      log.setEditable(false);
      LogManager.getLogManager().getMsgPage().setTextArea(log);
      mainWindow.add(new JScrollPane(log), BorderLayout.CENTER);
      mainWindow.add(statusBar.getToolbar(), BorderLayout.SOUTH);
      mainWindow.pack();
    }
    return mainWindow;
  }

  public static StatusBar getStatusBar() {
    return statusBar;
  }

  // ---- Stand-in only: what JDeveloper does itself ----

  /** Gives an action id its command id (the order of declaration). */
  public static int registerCmdID(String actionId) {
    return cmdIds.computeIfAbsent(actionId, id -> cmdIds.size() + 1);
  }

  public static JToolBar getMainToolbar() {
    return mainToolbar;
  }

  public static JMenuBar getMenuBar() {
    return menuBar;
  }

  public static void openWorkspace(Workspace workspace) {
    workspaces.add(workspace);
    if (activeProject == null && !workspace.projects().isEmpty()) {
      activeProject = workspace.projects().get(0);
    }
  }

  /** The project selected in the navigator. */
  public static void setActiveProject(Project project) {
    activeProject = project;
  }

  /** The context of the main window: the selected project and its workspace. */
  public static Context getContext() {
    Project project = activeProject;
    for (Workspace w : workspaces.workspaces()) {
      if (project == null || w.projects().contains(project)) {
        return new Context(w, project);
      }
    }
    return new Context(null, project);
  }

  public static void fireAddinsLoaded() {
    for (IdeListener l : listeners) l.addinsLoaded(new IdeEvent(Ide.class));
  }

  public static void fireMainWindowOpened() {
    Frame frame = getMainWindow();
    if (frame == null) {
      return; // headless: there is no main window to open
    }
    frame.setVisible(true);
    for (IdeListener l : listeners) l.mainWindowOpened(new IdeEvent(Ide.class));
  }

  public static void fireMainWindowClosing() {
    for (IdeListener l : listeners) l.mainWindowClosing(new IdeEvent(Ide.class));
  }

  public static void showLogInMainWindow() {
    Frame frame = getMainWindow();
    if (frame != null) {
      frame.toFront();
    }
  }

  /** The IDE shut down: its state is gone (what it kept in files stays). */
  public static synchronized void reset() {
    listeners.clear();
    cmdIds.clear();
    workspaces = new Workspaces();
    activeProject = null;
    statusBar = new StatusBar();
    mainToolbar = new JToolBar();
    menuBar = new JMenuBar();
    if (mainWindow != null) {
      mainWindow.dispose();
      mainWindow = null;
    }
  }
}
