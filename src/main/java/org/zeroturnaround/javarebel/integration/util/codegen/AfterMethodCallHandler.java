/*
 * Callback that receives the target, name, arguments and outcome of a call.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

public interface AfterMethodCallHandler {

  public void onInsertAfter(Object thiz, String methodName, Object[] parameters, ReturnValue returnValue);

}
