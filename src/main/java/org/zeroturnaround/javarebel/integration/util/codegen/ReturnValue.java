/*
 * Describes how an intercepted call ended: value, void, or exception.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

public interface ReturnValue {

  boolean isException();

  boolean isVoid();

  boolean hasValue();

  Object getValue();

  Throwable getException();

}
