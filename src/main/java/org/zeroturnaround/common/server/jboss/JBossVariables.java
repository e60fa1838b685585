/*
 * Resolves a JBoss environment variable by writing a small shell or batch script to tmpDir, then
 * running it with the given environment. The script sources the server's bin/<scriptName>.conf
 * (.conf.bat on Windows) and echoes the variable, and the last line of output becomes the value.
 * getJavaHome applies this to JAVA_HOME using the stored environment.
 */
package org.zeroturnaround.common.server.jboss;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.common.util.FileUtilsBackports;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Allows resolving JBoss environment variables by sourcing the server's bin/&lt;script&gt;.conf file.
 */
public class JBossVariables  {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JBossVariables.class);

  private static final String JAVA_HOME = "JAVA_HOME";

  private final File serverHome;
  private final File tmpDir;
  private final Map<String, String> env;
  private final String scriptName;

  public JBossVariables(File serverHome, String scriptName, File tmpDir, Map<String, String> env) {
    this.serverHome = serverHome;
    this.tmpDir = tmpDir;
    this.env = env;
    this.scriptName = scriptName;
  }

  public Maybe<String> getJavaHome() {
    return resolveVariableFromEnv(JAVA_HOME, env);
  }

  /**
   * The env argument, not the field, becomes the child process environment; blank output or an
   * IOException yields none.
   */
  public Maybe<String> resolveVariableFromEnv(String name, Map<String, String> env) {
    try {
      boolean windows = EnvironmentUtil.isWindows();
      String ext = windows ? ".conf.bat" : ".conf";
      File resolverScript = makeResolverScript(name, windows);

      String confScript = new File(serverHome, "bin/" + scriptName + ext).getAbsolutePath();
      SafeExec.ExecResult result = SafeExec.execute(env, resolverScript.getAbsolutePath(), confScript);
      // The echo runs last, so any output printed by the sourced conf script comes before the
      // value.
      String value = result.lastLineOfOutput();
      // JAVA_HOME must also name an existing directory; other variables only need non-blank
      // output.
      if (value == null || value.trim().length() == 0
          || (JAVA_HOME.equals(name) && !new File(value.trim()).isDirectory())) {
        return Maybe.none();
      }
      return Maybe.some(value);
    }
    catch (IOException e) {
      log.error(e);
      return Maybe.none();
    }
  }

  private File makeResolverScript(String name, boolean windows) throws IOException {
    String command;
    if (windows) {
      command = "@echo off\n"
              + "@if exist \"%1\" call \"%1\"\n"
              + "@echo %" + name + "%";
    }
    else {
      // The conf file is sourced only when readable, so without it the echoed value is whatever
      // env already held.
      command = "if [ -r \"$1\" ]; then\n"
              + " . \"$1\"\n"
              + "fi\n"
              + "echo $" + name;
    }
    String ext = windows ? ".bat" : ".sh";
    // The name depends only on the variable, so repeated calls overwrite the same script in
    // tmpDir.
    File resolverScript = new File(tmpDir, "resolve_env_jboss_" + name + ext);
    FileUtils.writeStringToFile(resolverScript, command, Charset.defaultCharset());
    FileUtilsBackports.setExecutable(resolverScript);
    return resolverScript;
  }


}
