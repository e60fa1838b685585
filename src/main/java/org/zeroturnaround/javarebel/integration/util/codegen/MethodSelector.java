/*
 * Limits a behavior selector to plain methods: constructors and other non-CtMethod behaviors are
 * always rejected.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtMethod;

public abstract class MethodSelector implements BehaviorSelector {

  public boolean isHandlerApplied(CtBehavior behavior) {
    if (behavior instanceof CtMethod) return isHandlerApplied((CtMethod) behavior);
    return false;
  }

  public abstract boolean isHandlerApplied(CtMethod method);
}
