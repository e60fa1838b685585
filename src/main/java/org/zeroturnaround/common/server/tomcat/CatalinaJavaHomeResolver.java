/*
 * Finds the JRE home that Tomcat's startup scripts would produce. getJavaHome writes a small shell
 * or batch script into tmpDir and runs it through SafeExec with the given environment. The script
 * clears CLASSPATH, sources bin/setenv if it is there, then always sources bin/setclasspath, and
 * prints JRE_HOME. The last output line is accepted only if JavaHomeJVM judges it a valid Java
 * home; otherwise, or on an IOException, the result is none.
 */
package org.zeroturnaround.common.server.tomcat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.common.server.JavaHomeResolver;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.common.util.FileUtilsBackports;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class CatalinaJavaHomeResolver implements JavaHomeResolver {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CatalinaJavaHomeResolver.class);

  private static final String JRE_HOME = "JRE_HOME";

  private final File serverHome;
  private final File tmpDir;
  private final Map<String, String> env;

  public CatalinaJavaHomeResolver(File serverHome, File tmpDir, Map<String, String> env) {
    this.serverHome = serverHome;
    this.tmpDir = tmpDir;
    this.env = env;
  }

  /**
   * Calculates JRE_HOME same way how catalina.sh does, by using setenv.sh and setclasspath.sh files.
   */
  @Override
  public Maybe<String> getJavaHome() {
    try {
      boolean windows = EnvironmentUtil.isWindows();
      String ext = windows ? ".bat" : ".sh";
      // The script is rewritten on every call to the same file name in tmpDir, so each call
      // replaces the previous copy.
      File resolverScript = makeResolverScript(JRE_HOME, windows);
      String setenv = new File(serverHome, "bin/setenv" + ext).getAbsolutePath();
      String setclasspath = new File(serverHome, "bin/setclasspath" + ext).getAbsolutePath();
      // Argument order matters: the script reads setenv as its first argument and setclasspath as
      // its second.
      SafeExec.ExecResult result = SafeExec.execute(env,
        resolverScript.getAbsolutePath(), setenv, setclasspath);
      // last line of output has the real value, other lines might be garbage from environment
      String javaHome = result.lastLineOfOutput();
      return JavaHomeJVM.isValid(javaHome) ? Maybe.some(javaHome) : Maybe.<String>none();
    } catch (IOException e) {
      log.error(e);
      return Maybe.none();
    }
  }

  private File makeResolverScript(String name, boolean windows) throws IOException {
    String command;
    if (windows) {
      // The batch script has no existence check on setclasspath, so it is always called, while
      // setenv is called only if it exists; CLASSPATH is emptied first so inherited values do not
      // leak into the result.
      command = "@echo off\nSET CLASSPATH=\nif exist \"%1\" call \"%1\"\ncall \"%2\"\necho %" + name + "%";
    } else {
      // Files are sourced with "." so their variables stay in the script's own shell and the final
      // echo can see them; setenv is optional and is sourced only when it is readable.
      command = "CLASSPATH=\nif [ -r \"$1\" ]; then\n . \"$1\"\nfi\n. \"$2\"\necho $" + name;
    }
    String ext = windows ? ".bat" : ".sh";
    File resolverScript = new File(tmpDir, "resolve_JAVA_HOME_catalina" + ext);
    FileUtils.writeStringToFile(resolverScript, command, Charset.defaultCharset());
    FileUtilsBackports.setExecutable(resolverScript);
    return resolverScript;
  }
}
