/*
 * Contract for a registry that stores before and after handlers under string identifiers, so that
 * injected code can send an intercepted call to the handler registered for its identifier.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

public interface Accessor {

  public void invokeBeforeHandler(String identifier, Object invoker, String methodName, Object[] args);
  public void invokeAfterHandler(String identifier, Object invoker, String methodName, Object[] args, ReturnValue returnValue);

  public void addBeforeMethodCallHandler(String identifier, BeforeMethodCallHandler bmcHandler);
  public void addAfterMethodCallHandler(String identifier, AfterMethodCallHandler bmcHandler);

  public BeforeMethodCallHandler getBeforeHandler(String identifier);
  public AfterMethodCallHandler getAfterHandler(String identifier);
}
