package com.talnolio.jrebel.remoting.util;

import java.io.File;

public final class PathUtil {

  private PathUtil() {
  }

  /**
   * @return the '/'-separated path of target inside base, or target's absolute path if it is not inside base
   */
  public static String calculateRelativePath(File base, File target) {
    String basePath = base.getAbsolutePath().replace('\\', '/');
    String targetPath = target.getAbsolutePath().replace('\\', '/');
    if (targetPath.equals(basePath)) {
      return "";
    }
    if (targetPath.startsWith(basePath.endsWith("/") ? basePath : basePath + "/")) {
      return targetPath.substring(basePath.length() + (basePath.endsWith("/") ? 0 : 1));
    }
    return targetPath;
  }
}
