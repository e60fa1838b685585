package org.zeroturnaround.common.jvm;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JVMUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JVMUtil.class);

  public static final String DEFAULT_JAVA_EXE = "java";

  public static final String JAVA_HOME = "java.home";
  public static final String JAVA_SPECIFICATION_VERSION = "java.specification.version";
  public static final String JAVA_VERSION = "java.version";
  public static final String JAVA_VENDOR = "java.vendor";
  public static final String JAVA_VM_NAME = "java.vm.name";
  public static final String JAVA_VM_VERSION = "java.vm.version";
  public static final String JAVA_VM_INFO = "java.vm.info";
  public static final String JAVA_VM_VENDOR = "java.vm.vendor";
  public static final String OS_ARCH = "os.arch";

  public static final List<String> JVM_PROPERTIES = Collections.unmodifiableList(Arrays.asList(JAVA_HOME,
      JAVA_SPECIFICATION_VERSION, JAVA_VERSION, JAVA_VENDOR, JAVA_VM_NAME, JAVA_VM_VERSION, JAVA_VM_INFO,
      JAVA_VM_VENDOR, OS_ARCH));

  private static final Pattern IBM_VM_INFO = Pattern.compile("\\d{8}_\\d+");

  /**
   * Function to find path to java command. If the java executable is found under the current
   * java.home, gives that, else the 'default' java.
   * 
   * @see #getPathToJava
   * @return path to java command
   */
  public static String getPathToJavaFallback() {
    final String javaHomeProp = System.getProperty(JAVA_HOME);
    final File javaHome = javaHomeProp != null ? new File(javaHomeProp) : null;
    return getPathToJava(javaHome).getOrElse(DEFAULT_JAVA_EXE);
  }

  /**
   * With a specified location, try to find the java executable that matches the format
   * 
   * @param installLocation
   *          Could be location of java.home or blcpath.
   * @return absolute path to the java executable, if found
   */
  public static Maybe<String> getPathToJava(File installLocation) {

    if (installLocation != null) {
      File javaExe = findJavaExecutable(installLocation);
      if (javaExe != null) {
        return Maybe.some(javaExe.getAbsolutePath());
      }
    }
    return Maybe.none();
  }

  private static final String candidateJavaFiles[] = { "java", "java.exe", "j9", "j9.exe" };
  private static final String candidateJavaLocations[] = { "jre" + File.separatorChar + "bin" + File.separatorChar,
      "bin" + File.separatorChar };

  /**
   * Looks for a java executable in the known locations under the given directory.
   * 
   * @param vmInstallLocation
   *          location of the jvm install or blcPath
   * @return the java executable, or null if none found
   */
  @Nullable
  public static File findJavaExecutable(File vmInstallLocation) {
    log.trace("JVMUtil.findJavaExecutable() vmInstallLocation=" + vmInstallLocation);
    for (String candidateJavaFile : candidateJavaFiles) {

      for (String candidateJavaLocation : candidateJavaLocations) {
        final File javaFile = new File(vmInstallLocation, candidateJavaLocation + candidateJavaFile);
        if (javaFile.isFile()) {
          return javaFile;
        }
      }
    }

    return null;
  }

  public static String getDetailedJavaVersion(String vmName, String vmVersion, String vmInfo, String vmVendor,
      String osArch) {
    /*
     * On IBM jvm-s only the build stamp part of java.vm.info (like 20141120_220242) is kept.
     */
    String jrebelArch;
    if (vmVendor != null && vmVendor.contains("IBM")) {
      Matcher m = IBM_VM_INFO.matcher(vmInfo);
      if (m.find()) {
        vmInfo = m.group();
      }
    }
    jrebelArch = (osArch != null && !osArch.contains("64") ? "32" : "64");
    return vmName + "_" + vmVersion + "_" + vmInfo + "_" + jrebelArch;
  }

}
