package org.zeroturnaround.common.jvm;

import java.io.File;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * JavaVM implementation based on a given java.home value. The java executable is looked up under the java home.
 */
public class JavaHomeJVM extends JavaExeJVM {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JavaHomeJVM.class);

  public final File javaHome;

  public JavaHomeJVM(String javaHome, File tmpDir) {
    this(new File(javaHome), tmpDir);
  }

  public JavaHomeJVM(File javaHome, File tmpDir) {
    super(JVMUtil.getPathToJava(javaHome).getOrElse(JVMUtil.DEFAULT_JAVA_EXE), tmpDir);
    log.debug("JavaHomeJVM() javaHome={}", javaHome);
    this.javaHome = javaHome;
  }

  public static boolean isValid(String javaHome) {
    return JVMUtil.getPathToJava(new File(javaHome)).isDefined();
  }

  public boolean isValid() {
    return JVMUtil.getPathToJava(getJavaHome()).isDefined();
  }

  /**
   * @return the home directory
   */
  public File getJavaHome() {
    return javaHome;
  }
}
