package org.zeroturnaround.common.util;

import java.util.Locale;

/**
 * The operating system and JVM the code runs on.
 */
public class EnvironmentUtil {

  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

  public static boolean isWindows() {
    return OS_NAME.startsWith("windows");
  }

  public static boolean isMac() {
    return OS_NAME.startsWith("mac") || OS_NAME.startsWith("darwin");
  }

  public static boolean isLinux() {
    return OS_NAME.startsWith("linux");
  }

  /** Whether this JVM is a 64-bit one. */
  public static boolean is64Bit() {
    String model = System.getProperty("sun.arch.data.model");
    if (model != null) {
      return model.contains("64");
    }
    return System.getProperty("os.arch", "").contains("64");
  }
}
