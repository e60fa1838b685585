package com.talnolio.jrebel.ide.jdev.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnolio.jrebel.ide.jdev.config.util.ConfigurationUtil;
import com.talnolio.jrebel.ide.jdev.preferences.RebelIdePreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import oracle.ide.config.Preferences;
import oracle.ide.model.Project;
import oracle.ide.runner.Starter;
import oracle.jdeveloper.library.JDK;
import oracle.jdeveloper.runner.JRunProcess;
import oracle.jdeveloper.runner.JStarter;
import oracle.jdeveloper.server.lifecycle.ide.WlsAdmin;
import oracle.jdeveloper.server.lifecycle.ide.WlsStarter;
import oracle.jdeveloper.server.lifecycle.ide.WlsStarterImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JVM options for the processes JDeveloper starts, with the agent stand-in embedded under the Oracle home. */
public class RebelJavaOptionProviderTest {

  /**
   * Resolved against the working directory, so the test runs from its module directory next to
   * stubs.
   */
  private static final File ORACLE_HOME = new File("../stubs/target/oracle-home").getAbsoluteFile();
  /**
   * The embedded agent's directory under the Oracle home; hasAgent looks for either agent form
   * here.
   */
  private static final File JREBEL_DIR = new File(ORACLE_HOME, "jdeveloper/jdev/extensions/com.talnolio.jrebel/jrebel");
  private static final String DEBUGGER = "-Drebel.debugger_integration=true";

  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  private final RebelJavaOptionProvider provider = new RebelJavaOptionProvider();
  private final JDK jdk = new JDK(new File(System.getProperty("java.home")));
  private Project project;

  /** The user's program: it ends with its own exit code. */
  public static class Program {
    public static void main(String[] args) {
      // A distinct exit code shows the process ran main to its end with the agent attached instead
      // of failing at startup.
      System.exit(42);
    }
  }

  @Before
  public void ide() throws Exception {
    // Set before Preferences.reload, and a fresh ide.user.dir per test, so switches turned off in
    // one test never reach the next.
    System.setProperty("oracle.home", ORACLE_HOME.getPath());
    System.setProperty("ide.user.dir", tmp.newFolder("ide").getPath());
    Preferences.reload();
    File jpr = new File(tmp.newFolder("App"), "App.jpr");
    jpr.createNewFile();
    project = new Project(jpr);
  }

  @After
  public void unregister() {
    // Providers added to JStarter stay registered across tests, so they are removed after each
    // one.
    JStarter.clear();
  }

  private List<String> options(Starter starter) {
    return Arrays.asList(provider.getJavaOptions(new JRunProcess(starter, jdk, project)));
  }

  /** The agent argument: the native agent where the stand-in has one for this OS and architecture, else the jar. */
  private static boolean hasAgent(List<String> options) {
    return options.contains("-javaagent:" + new File(JREBEL_DIR, "jrebel.jar"))
        || options.contains("-agentpath:" + new File(JREBEL_DIR, "lib/libjrebel64.so"));
  }

  @Test
  public void runWithJRebelGetsTheAgentAndTheProgramRunsToItsEnd() throws Exception {
    List<String> options = options(new JStarter());
    assertTrue(options.toString(), hasAgent(options) && options.contains(DEBUGGER));

    project.getProperties().putString("run.mainClass", Program.class.getName());
    project.getProperties().putString("run.classpath",
        new File(Program.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
    // Registered only for the real start; options() calls the provider directly.
    JStarter.addJavaOptionProvider(provider);
    assertEquals(42, new JRunProcess(new JStarter(), jdk, project).start());

    RebelIdePreferences prefs = ConfigurationUtil.getRebelIdePreferences();
    prefs.setEnableDebuggerSupport(false);
    options = options(new JStarter());
    assertTrue(options.toString(), hasAgent(options) && !options.contains(DEBUGGER));
    prefs.setJrebelEnabled(false);
    // With JRebel off the provider adds nothing, not even the debugger flag.
    assertEquals("[]", options(new JStarter()).toString());
  }

  @Test
  public void weblogicStartUsesTheJavaHomeOfTheDomain() throws Exception {
    // the domain's JDK: a java that notes its use and runs this one
    File javaHome = tmp.newFolder("wls-jdk");
    File used = new File(javaHome, "used");
    File java = new File(javaHome, "bin/java");
    java.getParentFile().mkdir();
    // A /bin/sh wrapper that marks the file "used" and then runs the test's own java with the same
    // arguments.
    write(java, "#!/bin/sh\ntouch '" + used + "'\nexec '" + jdk.getJavaExecutable() + "' \"$@\"\n");
    java.setExecutable(true);
    File domain = tmp.newFolder("domain");
    new File(domain, "bin").mkdir();
    // The starter takes the domain's JAVA_HOME from bin/setDomainEnv.sh.
    write(new File(domain, "bin/setDomainEnv.sh"), "JAVA_HOME=\"" + javaHome + "\"\nexport JAVA_HOME\n");

    List<String> options = options(new WlsStarter(new WlsStarterImpl(new WlsAdmin(null, domain.toURI().toURL()))));
    assertTrue(options.toString(), hasAgent(options));
    // The file exists only if the domain's java was run rather than the IDE's.
    assertTrue(used.exists());
  }

  private static void write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
