/*
 * Exposes a JDI array reference through this wrapper layer. Values read from the underlying array
 * pass through JRWrapper.wrap with this mirror's jrVirtualMachine(), and values written are first
 * passed through JRWrapper.unwrap. The length and all element access go straight to the underlying
 * ArrayReference.
 */
package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.Value;

import java.util.List;

public class JRNaiveArrayReference extends JRObjectReference implements ArrayReference {

  public JRNaiveArrayReference(JRVirtualMachine virtualMachine, ArrayReference underlying) {
    super(virtualMachine, underlying);
  }

  public ArrayReference underlying() {
    // The constructor hands super an ArrayReference, which is what makes this cast hold.
    return (ArrayReference) super.underlying();
  }

  public Value getValue(int index) {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().getValue(index));
  }

  public List<Value> getValues() {
    return JRWrapper.wrapValues(jrVirtualMachine(), underlying().getValues());
  }

  public List<Value> getValues(int index, int length) {
    return JRWrapper.wrapValues(jrVirtualMachine(), underlying().getValues(index, length));
  }

  public void setValue(int index, Value value) throws InvalidTypeException, ClassNotLoadedException {
    // The underlying array is given JRWrapper's unwrapped form of the value rather than the value
    // passed in.
    underlying().setValue(index, JRWrapper.unwrap(value));
  }

  public void setValues(int index, List<? extends Value> values, int srcIndex, int length) throws InvalidTypeException, ClassNotLoadedException {
    underlying().setValues(index, JRWrapper.unwrapValues(values), srcIndex, length);
  }

  public void setValues(List<? extends Value> values) throws InvalidTypeException, ClassNotLoadedException {
    underlying().setValues(JRWrapper.unwrapValues(values));
  }

  public int length() {
    return underlying().length();
  }
}
