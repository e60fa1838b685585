package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.Value;
import com.talnolio.jdi.array.ArrayHandler;

import java.util.List;

/**
 * An array whose elements are read from and written to the array its handler targets: for arrays of reloaded classes
 * the one JRebel keeps of the original class.
 */
public class JRArrayReference extends JRObjectReference implements ArrayReference {

  private final ArrayHandler handler;

  public JRArrayReference(JRVirtualMachine virtualMachine, ArrayReference underlying, ArrayHandler handler) {
    super(virtualMachine, underlying);
    this.handler = handler;
  }

  @Override
  public ArrayReference underlying() {
    return (ArrayReference) super.underlying();
  }

  public Value getValue(int index) {
    return JRWrapper.wrap(jrVirtualMachine(), handler.getTarget().getValue(index));
  }

  public List<Value> getValues() {
    return JRWrapper.wrapValues(jrVirtualMachine(), handler.getTarget().getValues());
  }

  public List<Value> getValues(int index, int length) {
    return JRWrapper.wrapValues(jrVirtualMachine(), handler.getTarget().getValues(index, length));
  }

  public void setValue(int index, Value value) throws InvalidTypeException, ClassNotLoadedException {
    handler.getTarget().setValue(index, handler.convertToTargetCompatible(JRWrapper.unwrap(value)));
  }

  public void setValues(int index, List<? extends Value> values, int srcIndex, int length) throws InvalidTypeException, ClassNotLoadedException {
    handler.getTarget().setValues(index, handler.convertToTargetCompatible(JRWrapper.unwrapValues(values)), srcIndex, length);
  }

  public void setValues(List<? extends Value> values) throws InvalidTypeException, ClassNotLoadedException {
    handler.getTarget().setValues(handler.convertToTargetCompatible(JRWrapper.unwrapValues(values)));
  }

  public int length() {
    return handler.getTarget().length();
  }
}
