package org.zeroturnaround.javarebel.integration.util.codegen;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class InternalUtil {

  /**
   * Adds to the class the static map in which the inserted code caches its handlers by identifier,
   * unless an earlier processor added it.
   */
  static void addJavaCodeInvokerCache(CtClass ctClass, Logger log, String fieldName) throws CannotCompileException {
    try {
      ctClass.getDeclaredField(fieldName);
      return;
    } catch (NotFoundException e) {
      // not there yet
    }
    ctClass.addField(CtField.make("private static final java.util.Map " + fieldName
        + " = new java.util.concurrent.ConcurrentHashMap();", ctClass));
    log.trace("Added field " + fieldName + " to " + ctClass.getName());
  }

  /**
   * Names a value in the log. With reflection naming an object is named by its class and identity,
   * without calling its own toString() (which may itself be intercepted).
   */
  static String toString(Object value, boolean useReflectionForName) {
    if (value == null || !useReflectionForName || value instanceof String || value instanceof Number
        || value instanceof Boolean || value instanceof Character || value instanceof Throwable) {
      try {
        return String.valueOf(value);
      } catch (Throwable t) {
        return MiscUtil.identityToString(value);
      }
    }
    return MiscUtil.identityToString(value);
  }
}
