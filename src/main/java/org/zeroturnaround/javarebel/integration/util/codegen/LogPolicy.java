/*
 * Supplies the logger and decides, for each call, whether to log it and whether to add a stack
 * trace.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import org.zeroturnaround.javarebel.Logger;

public interface LogPolicy {

  Logger getLogger();
  boolean shouldLog(Object thiz, String methodName, Object[] parameters);
  boolean shouldLogStackTrace(Object thiz, String methodName, Object[] parameters);

}
