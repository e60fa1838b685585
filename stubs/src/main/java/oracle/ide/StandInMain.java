// Stand-in for JDeveloper itself (not an API class): does JDeveloper's part for an extension and no more. It reads
// every META-INF/extension.xml on the class path, declares the actions (controllers, commands, toolbar, menus,
// navigator context menu) and the settings pages, creates the add-ins (by class name) and calls initialize(),
// fires the IdeListener events, and performs the steps a user would, named on the command line:
//
//   java -cp <plug-in classes>:<stubs>:<dependencies> oracle.ide.StandInMain WORKSPACE_DIR [STEP...]
//
//   toggle                         the toolbar's JRebel on/off toggle
//   project-menu:PROJECT           the project's JRebel context menu item (enable/disable JRebel for the project)
//   sync                           Run > Sync JRebel Remote Projects
//   preferences                    the JRebel preferences page opened and confirmed (OK)
//   project-properties:PROJECT     the project's JRebel properties page opened and confirmed (OK)
//   run:PROJECT                    the project run: the registered option providers give JVM options, the JVM starts
//
// PROJECT is a .jpr name (with or without .jpr) in WORKSPACE_DIR or its subfolders. The IDE preferences are kept in
// ${ide.user.dir}/preferences.properties. With a display and no steps, the main window stays until it is closed.
// Like JDeveloper's launcher, it sets oracle.home (unless given): the stand-in's Oracle home that stubs/pom.xml builds
// beside its classes (stubs/target/oracle-home), with the JRebel agent embedded in the add-in's extension folder.
package oracle.ide;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.ide.config.Preferences;
import oracle.ide.controller.Command;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.log.LogManager;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.model.panels.ProjectSettingsTraversablePanel;
import oracle.ide.navigator.NavigatorManager;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.jdeveloper.library.JDK;
import oracle.jdeveloper.runner.JRunProcess;
import oracle.jdeveloper.runner.JStarter;

public final class StandInMain {

  private static final List<Addin> addins = new ArrayList<>();
  private static final List<String> preferencesPages = new ArrayList<>();
  private static final List<String> projectPages = new ArrayList<>();

  private StandInMain() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("Usage: StandInMain WORKSPACE_DIR [toggle|project-menu:PROJECT|sync|preferences|"
          + "project-properties:PROJECT|run:PROJECT]...");
      System.exit(2);
    }
    start(new File(args[0]));
    for (int i = 1; i < args.length; i++) {
      step(args[i]);
    }
    Frame frame = Ide.getMainWindow();
    if (frame != null && args.length == 1) {
      while (frame.isDisplayable()) Thread.sleep(200);
    }
    shutdown();
    System.exit(0);
  }

  /** JDeveloper starts: the extensions load, the add-ins initialize, the workspace opens, the main window opens. */
  public static void start(File workspaceDir) throws Exception {
    if (System.getProperty("oracle.home") == null) {
      File classes = new File(StandInMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      System.setProperty("oracle.home", new File(classes.getParentFile(), "oracle-home").getPath());
    }
    load();
    for (Addin addin : addins) {
      log("Initializing " + addin.getClass().getName());
      addin.initialize();
    }
    Ide.fireAddinsLoaded();
    if (workspaceDir != null) {
      Ide.openWorkspace(new Workspace(workspaceDir));
    }
    SwingUtilities.invokeAndWait(Ide::fireMainWindowOpened); // as JDeveloper does, on the event thread
    updateActions();
  }

  /** JDeveloper shuts down; what it keeps in files stays for the next start. */
  public static void shutdown() {
    Ide.fireMainWindowClosing();
    Ide.reset();
    IdeAction.clear();
    NavigatorManager.reset();
    JStarter.clear();
    Preferences.reload();
    addins.clear();
    preferencesPages.clear();
    projectPages.clear();
  }

  public static void step(String step) throws Exception {
    String[] s = step.split(":", 2);
    log("== " + step);
    switch (s[0]) {
      case "toggle": invoke("com.talnolio.jrebel.enableDisableJrebel"); break;
      case "sync": invoke("com.talnolio.jrebel.syncToRemote"); break;
      case "project-menu": clickProjectMenuItem(project(s[1])); break;
      case "preferences": openPreferencesPage().confirm(); break;
      case "project-properties": openProjectPage(project(s[1])).confirm(); break;
      case "run": run(project(s[1])); break;
      default: throw new IllegalArgumentException("Unknown step " + step);
    }
  }

  public static IdeAction action(String actionId) {
    Integer cmdId = Ide.findCmdID(actionId);
    return cmdId == null ? null : IdeAction.find(cmdId);
  }

  /** The user clicks an action (toolbar button or menu item) with the main window's context. */
  public static void invoke(String actionId) {
    IdeAction action = action(actionId);
    action.updateAction(Ide.getContext());
    if (!action.isEnabled()) {
      log(action.getValue(javax.swing.Action.NAME) + " is disabled");
      return;
    }
    action.performAction(Ide.getContext());
  }

  public static Project project(String name) {
    for (Workspace w : Ide.getWorkspaces().workspaces()) {
      Project p = w.findProject(name);
      if (p != null) return p;
    }
    throw new IllegalArgumentException("No project " + name);
  }

  /** The user right-clicks a project in the navigator. */
  public static ContextMenu showProjectMenu(Project project) {
    Ide.setActiveProject(project);
    return NavigatorManager.getWorkspaceNavigatorManager().showContextMenu(Ide.getContext());
  }

  /** The user opens the project's context menu and clicks the item in the JRebel submenu. */
  public static void clickProjectMenuItem(Project project) {
    ContextMenu menu = showProjectMenu(project);
    for (Component c : menu.getGUI(true).getComponents()) {
      if (c instanceof JMenu && "JRebel".equals(((JMenu) c).getText())) {
        JMenuItem item = (JMenuItem) ((JMenu) c).getMenuComponent(0);
        log("Clicking JRebel > " + item.getText());
        ((IdeAction) item.getAction()).performAction(menu.getContext());
        NavigatorManager.getWorkspaceNavigatorManager().hideContextMenu(menu);
        return;
      }
    }
    throw new IllegalStateException("No JRebel menu in the project's context menu");
  }

  /** A settings page, opened; confirm() is its dialog's OK. */
  public static final class Page {
    public final DefaultTraversablePanel panel;
    public final TraversableContext context;

    Page(DefaultTraversablePanel panel, TraversableContext context) {
      this.panel = panel;
      this.context = context;
      panel.onEntry(context);
    }

    public void confirm() {
      panel.onExit(context);
      log("Confirmed " + panel.getClass().getSimpleName());
    }
  }

  public static Page openPreferencesPage() throws Exception {
    return new Page((DefaultTraversablePanel) create(preferencesPages.get(0)),
        new TraversableContext(Preferences.getPreferences(), null));
  }

  public static Page openProjectPage(Project project) throws Exception {
    Ide.setActiveProject(project);
    return new Page((ProjectSettingsTraversablePanel) create(projectPages.get(0)),
        new TraversableContext(project, project));
  }

  /** The user runs the project. */
  public static int run(Project project) throws Exception {
    return new JRunProcess(new JStarter(), new JDK(new File(System.getProperty("java.home"))), project).start();
  }

  // ---- the manifests ----

  private static void load() throws Exception {
    Enumeration<URL> manifests = StandInMain.class.getClassLoader().getResources("META-INF/extension.xml");
    for (URL url : Collections.list(manifests)) {
      log("Loading extension " + url);
      Document doc;
      try (InputStream in = url.openStream()) {
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
      }
      loadActions(doc);
      for (Element e : elements(doc, "page")) {
        String cls = text(e, "traversable-class");
        ("/projectPreferences".equals(e.getAttribute("parent-idref")) ? projectPages : preferencesPages).add(cls);
      }
      for (Element e : elements(doc, "addin")) {
        try {
          addins.add((Addin) create(e.getTextContent().trim()));
        } catch (RuntimeException | LinkageError ex) {
          log("Add-in " + e.getTextContent().trim() + " failed to load: " + ex);
        }
      }
    }
  }

  private static void loadActions(Document doc) {
    Map<String, Controller> controllers = new HashMap<>();
    for (Element e : elements(doc, "action")) {
      Map<String, String> props = new HashMap<>();
      for (Element p : elements(e, "property")) {
        props.put(p.getAttribute("name"), p.getTextContent().trim());
      }
      IdeAction action = IdeAction.register(e.getAttribute("id"), props.get("Name"), icon(props.get("SmallIcon")),
          Boolean.parseBoolean(props.get("ToggleAction")), commandClass(text(e, "command-class")));
      String controllerClass = text(e, "controller-class");
      if (controllerClass != null) {
        try {
          action.setController(controllers.computeIfAbsent(controllerClass, c -> (Controller) create(c)));
        } catch (RuntimeException | LinkageError ex) {
          log("Controller " + controllerClass + " of " + action.getActionId() + " failed: " + ex);
        }
      }
    }
    JMenu runMenu = new JMenu("Run");
    for (Element item : elements(doc, "*")) {
      IdeAction action = action(item.getAttribute("action-ref"));
      if (action == null) continue;
      if (hasAncestor(item, "toolbar")) Ide.getMainToolbar().add(new JButton(action));
      else if (hasAncestor(item, "menubar")) runMenu.add(new JMenuItem(action));
      else if (hasAncestor(item, "context-menu-hook")) NavigatorManager.getWorkspaceNavigatorManager().addDeclaredItem(action);
    }
    if (runMenu.getItemCount() > 0) Ide.getMenuBar().add(runMenu);
  }

  private static void updateActions() {
    for (IdeAction action : IdeAction.all()) {
      try {
        action.updateAction(Ide.getContext());
      } catch (RuntimeException | LinkageError e) {
        log("Updating " + action.getActionId() + " failed: " + e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Command> commandClass(String name) {
    try {
      return name == null ? null : (Class<? extends Command>) Class.forName(name, false, StandInMain.class.getClassLoader());
    } catch (ClassNotFoundException | LinkageError e) {
      log("Command " + name + " not found: " + e);
      return null;
    }
  }

  private static Object create(String className) {
    try {
      Constructor<?> c = Class.forName(className, true, StandInMain.class.getClassLoader()).getDeclaredConstructor();
      c.setAccessible(true);
      return c.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + className, e);
    }
  }

  private static Icon icon(String ref) {
    if (ref == null) return null;
    URL url = StandInMain.class.getClassLoader().getResource(ref.replaceFirst("^res:/", ""));
    return url == null ? null : new ImageIcon(url);
  }

  private static List<Element> elements(Node parent, String tag) {
    NodeList nodes = parent instanceof Document ? ((Document) parent).getElementsByTagName(tag)
        : ((Element) parent).getElementsByTagName(tag);
    List<Element> result = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) result.add((Element) nodes.item(i));
    return result;
  }

  private static String text(Element e, String tag) {
    List<Element> found = elements(e, tag);
    return found.isEmpty() ? null : found.get(0).getTextContent().trim();
  }

  private static boolean hasAncestor(Node node, String tag) {
    for (Node n = node.getParentNode(); n instanceof Element; n = n.getParentNode()) {
      if (tag.equals(n.getNodeName())) return true;
    }
    return false;
  }

  private static void log(String line) {
    LogManager.getLogManager().getMsgPage().log(line);
  }

  /** Finds a component of a type (and text, if given) in a page, for a try that fills it in. */
  public static <T extends Component> T find(Container root, Class<T> type, String text) {
    for (Component c : root.getComponents()) {
      if (type.isInstance(c) && (text == null || text.equals(textOf(c)))) return type.cast(c);
      if (c instanceof Container) {
        T found = find((Container) c, type, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static String textOf(Component c) {
    return c instanceof javax.swing.AbstractButton ? ((javax.swing.AbstractButton) c).getText() : null;
  }
}
