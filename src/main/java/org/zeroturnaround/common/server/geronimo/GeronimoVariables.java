/*
 * Finds the value a Geronimo server's startup scripts give an environment variable by writing a
 * small batch or shell script to the temp directory, running it, and reading what it prints. The
 * script sources the server's bin/setenv script if present, then bin/setjavaenv, then echoes the
 * variable. getJavaHome applies this to JRE_HOME with the constructor's env map; missing values
 * and IO failures become Maybe.none().
 */
package org.zeroturnaround.common.server.geronimo;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.common.util.FileUtilsBackports;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class GeronimoVariables {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(GeronimoVariables.class);

  private static final String JRE_HOME = "JRE_HOME";

  private final File serverHome;
  private final File tmpDir;
  private final Map<String, String> env;

  public GeronimoVariables(File serverHome, File tmpDir, Map<String, String> env) {
    this.serverHome = serverHome;
    this.tmpDir = tmpDir;
    this.env = env;
  }

  public Maybe<String> getJavaHome() {
    return resolveVariableFromEnv(JRE_HOME, env);
  }

  /**
   * The child process runs with the env argument, not the field, so callers can resolve against
   * another environment.
   */
  public Maybe<String> resolveVariableFromEnv(String name, Map<String, String> env) {
    try {
      boolean windows = EnvironmentUtil.isWindows();
      String ext = windows ? ".bat" : ".sh";
      File resolverScript = makeResolverScript(name, windows);

      String setEnv = new File(serverHome, "bin/setenv" + ext).getAbsolutePath();
      String setJavaEnv = new File(serverHome, "bin/setjavaenv" + ext).getAbsolutePath();

      // setenv is passed as the script's first argument and setjavaenv as its second, matching
      // %1/%2 and $1/$2 in the generated script.
      SafeExec.ExecResult result = SafeExec.execute(env, resolverScript.getAbsolutePath(), setEnv, setJavaEnv);
      String value = result.output.trim();
      // When the variable is unset, cmd echoes the reference literally, e.g. "%JRE_HOME%", so that
      // text also means no value.
      if (value.length() == 0 || value.equals("%" + name + "%")) {
        return Maybe.none();
      }
      return Maybe.some(value);
    } catch (IOException e) {
      log.error(e);
    }
    return Maybe.none();
  }

  private File makeResolverScript(String name, boolean windows) throws IOException {
    String ext = windows ? ".bat" : ".sh";
    String command;
    if (windows) {
      command = "@if exist \"%1\" call \"%1\"\n" + "@call \"%2\"\n" +
                "@echo %" + name + "%";
    } else {
      command = "if [ -r \"$1\" ]; then\n" +
                " . \"$1\"\n" +
                "fi\n" +
                ". \"$2\"\n" +
                "echo $" + name;
    }
    // The name depends only on the variable and platform, so each call for the same variable
    // overwrites the previous script.
    File resolverScript = new File(tmpDir, "resolve_env_geronimo_" + name + ext);
    FileUtils.writeStringToFile(resolverScript, command);
    FileUtilsBackports.setExecutable(resolverScript);
    return resolverScript;
  }
}
