/*
 * Callback that receives the target, method name and arguments of a call.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

public interface BeforeMethodCallHandler {

  void onInsertBefore(Object thiz, String methodName, Object[] parameters);

}
