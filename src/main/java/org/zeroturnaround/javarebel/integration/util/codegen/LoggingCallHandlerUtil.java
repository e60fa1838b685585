/*
 * Builds before and after method-call hook handlers that write a readable trace of each
 * intercepted call to the logger supplied by a LogPolicy. Each handler first asks the policy
 * whether this instance, method and argument list should be logged. It then builds a header that
 * tells static calls (the instance is a Class) from instance calls, adds one line per argument
 * and, on exit, the outcome, and logs it all as one info message. A second policy check decides
 * whether a stack trace captured at the hook point is logged as well.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import org.zeroturnaround.javarebel.Logger;

class LoggingCallHandlerUtil {

  /**
   * Returns a handler for method exit; the policy is captured and consulted on every call, and
   * args must not be null since its length is read.
   */
  public static AfterMethodCallHandler createMethodExitLogHandler(final LogPolicy logPolicy, boolean useReflectionForName) {
    // Copied into a final local so the anonymous handler class can capture it.
    final boolean useReflectionForName2 = useReflectionForName;
    AfterMethodCallHandler handler = new AfterMethodCallHandler() {

      public void onInsertAfter(Object instance, String methodName, Object[] args, ReturnValue value) {
        if (!logPolicy.shouldLog(instance, methodName, args)) {
          return;
        }

        // For static calls the instance is the Class itself, so its name is used instead of
        // formatting the object.
        String instanceId = (!(instance instanceof Class) ? InternalUtil.toString(instance, useReflectionForName2) : ((Class)instance).getName());
        StringBuffer strb = new StringBuffer();
        if (!(instance instanceof Class)) {
          strb.append("Method exit '")
              .append(methodName)
              .append("' in instance '")
              .append(instanceId)
              .append("'");
        }
        else {
          strb.append("Static method exit '")
              .append(methodName)
              .append("' in class '")
              .append(instanceId)
              .append("'");
        }
        // arguments
        if (args.length > 0) {
          strb.append("\n\targuments:\n");
        }
        else {
          strb.append("\n");
        }
        for (int i = 0; i < args.length; i++) {
          strb.append("\t$").append(i + 1)
              .append(": ").append(InternalUtil.toString(args[i], useReflectionForName2))
              .append("\n");
        }
        // Checked in this order, so a value wins first and an exception is reported even when
        // isVoid is also true.
        if (value.hasValue()) {
          strb.append("\treturn value: ")
              .append(InternalUtil.toString(value.getValue(), useReflectionForName2));
        }
        else if (value.isException()) {
          strb.append("\tException thrown: ")
              .append(InternalUtil.toString(value.getException(), useReflectionForName2));
        }
        else if (value.isVoid()) {
          strb.append("\treturn type void");
        }

        Logger log = logPolicy.getLogger();
        log.info(strb.toString());
        if (logPolicy.shouldLogStackTrace(instance, methodName, args)) {
          // The Exception is never thrown; it only records the stack at this hook so the logger
          // prints the calling path.
          log.info(instanceId + " call StackTrace", new Exception());
        }
      }
    };
    return handler;
  }

  /**
   * Same as the exit handler but without an outcome line; its stack-trace message is not prefixed
   * with the instance id.
   */
  public static BeforeMethodCallHandler createMethodEnterLogHandler(final LogPolicy logPolicy, boolean useReflectionForName) {
    final boolean useReflectionForName2 = useReflectionForName;
    BeforeMethodCallHandler handler = new BeforeMethodCallHandler() {
      public void onInsertBefore(Object instance, String methodName, Object[] args) {
        if (!logPolicy.shouldLog(instance, methodName, args)) {
          return;
        }
        String instanceId = (!(instance instanceof Class) ? InternalUtil.toString(instance, useReflectionForName2) : ((Class)instance).getName());
        StringBuffer strb = new StringBuffer();
        if (!(instance instanceof Class)) {
          strb.append("Method entry '")
              .append(methodName)
              .append("' in instance '")
              .append(instanceId)
              .append("'");
        }
        else {
          strb.append("Static method entry '")
              .append(methodName)
              .append("' in class '")
              .append(instanceId)
              .append("'");
        }
        // arguments
        if (args.length > 0) {
          strb.append("\n\targuments:\n");
        }
        else {
          strb.append("\n");
        }
        for (int i = 0; i < args.length; i++) {
          strb.append("\t$").append(i + 1)
              .append(": ").append(InternalUtil.toString(args[i], useReflectionForName2))
              .append("\n");
        }
        Logger log = logPolicy.getLogger();
        log.info(strb.toString());
        if (logPolicy.shouldLogStackTrace(instance, methodName, args)) {
          log.info("StackTrace", new Exception());
        }
      }
    };
    return handler;
  }

}
