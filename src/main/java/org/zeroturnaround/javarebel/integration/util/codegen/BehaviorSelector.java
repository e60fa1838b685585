/*
 * Decides, for each method or constructor, whether a processor patches it.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import org.zeroturnaround.bundled.javassist.CtBehavior;

public interface BehaviorSelector {

  boolean isHandlerApplied(CtBehavior behavior);

}
