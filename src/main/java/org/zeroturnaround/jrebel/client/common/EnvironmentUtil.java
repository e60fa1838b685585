package org.zeroturnaround.jrebel.client.common;

/**
 * The operating system the client runs on.
 */
public class EnvironmentUtil {

  public static boolean isWindows() {
    return org.zeroturnaround.common.util.EnvironmentUtil.isWindows();
  }
}
