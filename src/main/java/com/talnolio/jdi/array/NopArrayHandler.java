/*
 * Uses the wrapped array mirror itself as the target and returns every value or list unchanged.
 * Callers can use the same interface whether or not conversion is needed.
 */
package com.talnolio.jdi.array;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.Value;

import java.util.List;

public class NopArrayHandler implements ArrayHandler {

  private final ArrayReference arrayReference;

  /**
   * The reference is kept as given and getTarget always returns it.
   */
  public NopArrayHandler(ArrayReference arrayReference) {
    this.arrayReference = arrayReference;
  }

  @Override
  public ArrayReference getTarget() {
    return this.arrayReference;
  }

  @Override
  public List<? extends Value> convertToTargetCompatible(List<? extends Value> values) {
    return values; // Do not convert at all
  }

  @Override
  public Value convertToTargetCompatible(Value value) {
    return value; // Do not convert at all
  }
}
