// Stand-in for JDeveloper's API (oracle.jdeveloper.runner.JRunProcess): a Java process the IDE runs for a project.
// start() asks the option providers for JVM options and runs the project's main class (property run.mainClass of
// the .jpr, class path run.classpath or the project's classes folder), or `java -version` when it names none; the
// process's output goes to the IDE log.
package oracle.jdeveloper.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.ide.log.LogManager;
import oracle.ide.model.Project;
import oracle.ide.runner.Starter;
import oracle.jdeveloper.library.JDK;

public class JRunProcess {

  private final Starter starter;
  private final JDK jdk;
  private final Project project;
  private volatile boolean running;
  private volatile boolean started;

  /** Stand-in only. */
  public JRunProcess(Starter starter, JDK jdk, Project project) {
    this.starter = starter;
    this.jdk = jdk;
    this.project = project;
  }

  public Starter getStarter() {
    return starter;
  }

  public boolean canStart() {
    return !started;
  }

  public boolean canTerminate() {
    return running;
  }

  public JDK getJdkDefinition() {
    return jdk;
  }

  /** Stand-in only: the command line (providers asked). */
  public List<String> commandLine() {
    List<String> cmd = new ArrayList<>();
    cmd.add(jdk.getJavaExecutable().getPath());
    for (JavaOptionProvider p : JStarter.getJavaOptionProviders()) {
      cmd.addAll(Arrays.asList(p.getJavaOptions(this)));
    }
    String mainClass = project.getProperties().getString("run.mainClass");
    if (mainClass == null) {
      cmd.add("-version");
    } else {
      String cp = project.getProperties().getString("run.classpath");
      cmd.add("-cp");
      cmd.add(cp != null ? cp : new File(project.getBaseDirectory(), "classes").getPath());
      cmd.add(mainClass);
    }
    return cmd;
  }

  /** Stand-in only: runs the process to its end; returns its exit code. */
  public int start() throws IOException, InterruptedException {
    List<String> cmd = commandLine();
    started = true;
    log("Running " + project.getShortLabel() + ": " + String.join(" ", cmd));
    Process process = new ProcessBuilder(cmd).directory(new File(project.getBaseDirectory()))
        .redirectErrorStream(true).start();
    running = true;
    try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
      for (String line; (line = out.readLine()) != null; ) {
        log(line);
      }
      int exit = process.waitFor();
      log("Process exited with exit code " + exit + ".");
      return exit;
    } finally {
      running = false;
    }
  }

  private static void log(String line) {
    LogManager.getLogManager().getMsgPage().log(line);
  }
}
