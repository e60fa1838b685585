/*
 * Chooses methods for handler insertion by exact simple name against the names given at
 * construction.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CtMethod;

public class MethodNameBasedSelector extends MethodSelector {

  private Set<String> methodNames = new HashSet<String>();

  public MethodNameBasedSelector(String[] methodNames) {
    this.methodNames.addAll(Arrays.asList(methodNames));
  }

  /**
   * Every overload of a listed name matches, since only the name is compared.
   */
  @Override
  public boolean isHandlerApplied(CtMethod method) {
    return methodNames.contains(method.getName());
  }
}
