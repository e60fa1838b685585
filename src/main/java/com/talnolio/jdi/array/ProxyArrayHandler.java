/*
 * Resolves which array a JDI array mirror stands for and converts object references so they suit
 * that array. getTarget checks whether the innermost element type is a reference type the virtual
 * machine reports as reloadable, or one that is not loaded yet. If so, it asks the debugger
 * integration for the original array and caches it. Both conversion methods work against that
 * target. They return primitives, nulls and values for non-reloadable element types unchanged, and
 * otherwise hand the references to the integration's array support.
 */
package com.talnolio.jdi.array;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.DebuggerIntegration;

import java.util.List;

public class ProxyArrayHandler implements ArrayHandler {

  private final JRVirtualMachine virtualMachine;
  private final ArrayReference arrayReference;

  /**
   * Holds the cached lookup result and is volatile so a value stored by one thread is seen by
   * others. While it is null, every call repeats the type check and the lookup.
   */
  private volatile ArrayReference originalArray;

  public ProxyArrayHandler(JRVirtualMachine vm, ArrayReference arrayReference) {
    this.virtualMachine = vm;
    this.arrayReference = arrayReference;
  }

  @Override
  public ArrayReference getTarget() {
    if (originalArray != null)
      return originalArray;
    // For arrays of primitives or non-reloadable types, or when there is no debugger integration,
    // the wrapped reference itself is the target and nothing is cached.
    if (isPotentiallyReloadableTypeArray(this.arrayReference)) {
      DebuggerIntegration di = virtualMachine.getDebuggerIntegration();
      if (di != null) {
        ArrayReference original = di.getArrayIntegration().getOriginal(this.arrayReference);
        // Whatever the integration returns is stored and returned; a null result leaves the cache
        // empty, so the next call looks up again.
        originalArray = original;
        return original;
      }
    }
    return this.arrayReference;
  }

  /**
   * @param arrayReference to check
   * @return array non-primitive elements are of reloadable Type
   */
  private boolean isPotentiallyReloadableTypeArray(ArrayReference arrayReference) {
    ArrayType rt = (ArrayType) arrayReference.type();
    try {
      Type componentType = getElementType(rt);
      // Primitive innermost types, such as int in int[][], make the array non-reloadable.
      if (!(componentType instanceof ReferenceType))
        return false;
      ReferenceType rf = (ReferenceType) componentType;
      return virtualMachine.isReloadableType(rf);
    } catch (ClassNotLoadedException e) {
      // An element type that is not loaded is treated as potentially reloadable
      return true;
    }
  }

  /**
   * Strips every array level. For a String[][][] mirror the loop goes from String[][] to String[]
   * to String and returns String, so multi-dimensional arrays are judged by their innermost
   * element type.
   */
  private Type getElementType(ArrayType rt) throws ClassNotLoadedException {
    Type componentType = rt.componentType();
    while (componentType instanceof ArrayType) {
      componentType = ((ArrayType) componentType).componentType();
    }
    return componentType;
  }

  /**
   * Converts an object reference into one compatible with the target array. Primitives and nulls are not converted,
   * and values for arrays whose elements are not of a reloadable type are passed through unchanged.
   *
   * @param value the value to convert
   */
  @Override
  public Value convertToTargetCompatible(Value value) {
    ArrayReference target = getTarget();
    if (!(value instanceof ObjectReference)) {
      return value; // primitives and nulls
    }
    // The check runs on the resolved target, which may be the original array rather than the
    // wrapped one.
    if (!isPotentiallyReloadableTypeArray(target)) {
      return value;
    }
    DebuggerIntegration di = virtualMachine.getDebuggerIntegration();
    if (di == null) {
      return value;
    }
    return di.getArrayIntegration().convertToArrayCompatible(target, (ObjectReference) value);
  }

  @Override
  public List<? extends Value> convertToTargetCompatible(List<? extends Value> values) {
    ArrayReference target = getTarget();
    // Null and empty lists are returned as they are, before any type lookup.
    if (values == null || values.isEmpty()) {
      return values;
    }
    // One primitive in the list leaves the whole list unconverted; null entries do not. For
    // example, [ref, null] goes on to conversion but [ref, int] does not.
    if (!areValuesObjectReferences(values)) {
      return values;
    }
    if (!isPotentiallyReloadableTypeArray(target)) {
      return values;
    }
    // The unchecked cast relies on the check above, which found every non-null element to be an
    // ObjectReference.
    return convertToArrayCompatibleInBatch(target, (List<ObjectReference>) values);
  }

  /**
   * Returns true for an empty list or a list holding only nulls.
   */
  private <T extends Value> boolean areValuesObjectReferences(List<T> values) {
    for (T value : values) {
      if (value != null && !(value instanceof ObjectReference)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Converts the whole list in one integration call; with no integration the list comes back
   * unchanged.
   */
  private List<ObjectReference> convertToArrayCompatibleInBatch(ArrayReference array, List<ObjectReference> values) {
    DebuggerIntegration di = virtualMachine.getDebuggerIntegration();
    if (di == null) {
      return values;
    }
    return di.getArrayIntegration().convertToArrayCompatible(array, values);
  }
}
