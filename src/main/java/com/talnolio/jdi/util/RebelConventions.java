/*
 * Pure string tests that classify class and method names under the reload naming scheme, plus a
 * mapping from a versioned class name back to its base name; nothing here touches the target VM.
 */
package com.talnolio.jdi.util;

public class RebelConventions implements RebelConstants {

  public static boolean isVersionedClassName(String className) {
    return className.lastIndexOf(VERSIONED_NAME_INSERT) != -1;
  }

  public static boolean isRetransformMarkerClassName(String className) {
    // marker classes are prefixed by the following string
    return className.startsWith(RETRANSFORM_MARKER_NAME_PREFIX);
  }

  public static boolean isRebelClassName(String className) {
    return isVersionedClassName(className) || isRetransformMarkerClassName(className);
  }

  /**
   * Cuts at the first occurrence of the versioned infix and re-appends any array brackets:
   * "com.a.B$$M$2" gives "com.a.B", and "com.a.B$$M$2[]" gives "com.a.B[]". Names without the
   * infix come back unchanged.
   */
  public static String originalClassName(String rebelClassName) {
    if (isVersionedClassName(rebelClassName)) {
      int i = rebelClassName.indexOf(VERSIONED_NAME_INSERT);
      String result = rebelClassName.substring(0, i);
      int arr = rebelClassName.indexOf("[");
      if (arr != -1) {
        return result + rebelClassName.substring(arr);
      } else {
        return result;
      }
    }
    return rebelClassName;
  }

  public static boolean isRebelMethodName(String methodName) {
    return methodName.startsWith(GRIFFIN_MEMBER_PREFIX);
  }

  public static boolean isConstructor(String name) {
    return CONSTRUCTOR_NAME.equals(name);
  }
  
  public static boolean isStaticIntializer(String name) {
    return STATIC_INITIALIZER_NAME.equals(name);
  }
}
