/*
 * Mirrors a JDI PrimitiveValue for a JRVirtualMachine, forwarding each conversion accessor to the
 * wrapped value and returning its result unchanged. Unlike the object results in JRMonitorInfo,
 * primitive results are never passed through JRWrapper.
 */
package com.talnolio.jdi;

import com.sun.jdi.PrimitiveValue;

public class JRPrimitiveValue extends JRValue implements PrimitiveValue {

  public JRPrimitiveValue(JRVirtualMachine virtualMachine, PrimitiveValue underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public PrimitiveValue underlying() {
    // Covariant override, so each accessor below can call PrimitiveValue methods directly without
    // its own cast.
    return (PrimitiveValue)super.underlying();
  }

  /**
   * Any conversion between primitive kinds happens in the wrapped value, not here.
   */
  public boolean booleanValue() {
    return underlying().booleanValue();
  }

  public byte byteValue() {
    return underlying().byteValue();
  }

  public char charValue() {
    return underlying().charValue();
  }

  public double doubleValue() {
    return underlying().doubleValue();
  }

  public float floatValue() {
    return underlying().floatValue();
  }

  public int intValue() {
    return underlying().intValue();
  }

  public long longValue() {
    return underlying().longValue();
  }

  public short shortValue() {
    return underlying().shortValue();
  }

}
