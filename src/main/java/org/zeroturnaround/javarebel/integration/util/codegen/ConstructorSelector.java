/*
 * Narrows BehaviorSelector to constructors. Anything that is not a CtConstructor, such as a
 * method, is rejected, and constructors are passed to the subclass's typed overload.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtConstructor;

public abstract class ConstructorSelector implements BehaviorSelector {

  public boolean isHandlerApplied(CtBehavior behavior) {
    if (behavior instanceof CtConstructor) {
      return isHandlerApplied((CtConstructor) behavior);
    } else {
      return false;
    }
  }

  public abstract boolean isHandlerApplied(CtConstructor constructor);

}
