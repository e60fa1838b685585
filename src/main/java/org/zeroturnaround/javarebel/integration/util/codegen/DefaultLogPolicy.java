/*
 * Log policy that logs every call through the given logger. It adds stack traces only when the
 * constructor flag is set, and the one-argument constructor leaves that flag off.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import org.zeroturnaround.javarebel.Logger;

public class DefaultLogPolicy implements LogPolicy {
  private Logger log;
  private boolean logStackTrace;

  public DefaultLogPolicy(Logger log) {
    this(log, false);
  }

  public DefaultLogPolicy(Logger log, boolean logStackTrace) {
    this.log = log;
    this.logStackTrace = logStackTrace;
  }

  public Logger getLogger() {
    return log;
  }

  public boolean shouldLog(Object instance, String methodName, Object[] args) {
    return true;
  }

  public boolean shouldLogStackTrace(Object instance, String methodName, Object[] args) {
   return logStackTrace;
  }
}
