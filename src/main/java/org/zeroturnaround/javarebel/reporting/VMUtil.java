/*
 * Guesses whether the JVM runs inside Docker or a Vagrant box from marker files at filesystem
 * roots, the user name and the OS version. File and property reads go through helpers that treat a
 * SecurityException as absent, so a restrictive security manager makes detection return false
 * instead of throwing.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.File;

public class VMUtil {

  private static final String USER_NAME_PROPERTY = "user.name";
  private static final String VAGRANT_DEFAULT_USER = "vagrant";
  private static final String VAGRANT_DEFAULT_SHARED_DIR = "vagrant";

  public static boolean runsInDocker() {
    // The Docker checks need exactly one filesystem root; with none or several, the method returns
    // false at once.
    File root = getSingleFSRoot();
    if (root == null)
      return false;
    if (safeExists(new File(root, ".dockerinit")))
      return true;
    if (safeExists(new File(root, ".dockerenv")))
      return true;
    // safeGetProperty defaults to an empty string, so contains is never called on null.
    if (safeGetProperty("os.version").contains("boot2docker"))
      return true;
    return false;
  }

  private static boolean safeExists(File f) {
    try {
      return f.exists();
    } catch (SecurityException ignore) {
      return false;
    }
  }

  private static String safeGetProperty(String key) {
    try {
      return System.getProperty(key, "");
    } catch (SecurityException ignore) {
      return "";
    }
  }

  public static boolean isVagrantDetected() {
    String userName = safeGetProperty(USER_NAME_PROPERTY);
    if (VAGRANT_DEFAULT_USER.equalsIgnoreCase(userName)) {
      return true;
    }
    // Unlike the Docker check, every root is scanned, so on a multi-root system any drive with a
    // "vagrant" entry counts.
    File[] roots = File.listRoots();
    if (roots != null) {
      for (File root : roots) {
        if (safeExists(new File(root, VAGRANT_DEFAULT_SHARED_DIR))) return true;
      }
    }
    return false;
  }

  private static File getSingleFSRoot() {
    File[] roots = File.listRoots();
    if (roots != null && roots.length == 1) {
      return roots[0];
    } else {
      // in Windows, there are multiple roots
      return null;
    }
  }

}
