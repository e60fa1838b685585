/*
 * Gives access to a target array mirror and adapts values, singly or as a list, so they suit that
 * array.
 */
package com.talnolio.jdi.array;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.Value;

import java.util.List;

public interface ArrayHandler {

  public ArrayReference getTarget();

  public List<? extends Value> convertToTargetCompatible(List<? extends Value> values);

  public Value convertToTargetCompatible(Value value);
}
