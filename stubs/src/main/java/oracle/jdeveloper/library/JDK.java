// Stand-in for JDeveloper's API (oracle.jdeveloper.library.JDK): a JDK definition of a project.
package oracle.jdeveloper.library;

import java.io.File;

public class JDK {

  private final File javaHome;

  /** Stand-in only. */
  public JDK(File javaHome) {
    this.javaHome = javaHome;
  }

  public File getJavaExecutable() {
    return new File(javaHome, "bin" + File.separator + "java");
  }
}
