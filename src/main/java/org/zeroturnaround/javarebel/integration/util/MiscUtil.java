package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {

  /**
   * @return what Object.toString() would give: the class name and the identity hash code.
   */
  public static String identityToString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }
}
