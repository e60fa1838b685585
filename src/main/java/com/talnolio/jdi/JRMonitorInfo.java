/*
 * Mirrors a JDI MonitorInfo for a JRVirtualMachine, forwarding each query to the wrapped monitor
 * info. The monitor and thread results are passed through JRWrapper.wrap together with this
 * mirror's jrVirtualMachine(), while the stack depth is returned as is.
 */
package com.talnolio.jdi;

import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;

public class JRMonitorInfo extends JRMirror implements MonitorInfo {

  public JRMonitorInfo(JRVirtualMachine virtualMachine, MonitorInfo underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public MonitorInfo underlying() {
    // Covariant override, so the accessors below can call MonitorInfo methods without casting at
    // each call site.
    return (MonitorInfo)super.underlying();
  }

  public ObjectReference monitor() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().monitor());
  }

  /**
   * A plain int needs no wrapping, so the underlying depth is returned unchanged.
   */
  public int stackDepth() {
    return underlying().stackDepth();
  }

  public ThreadReference thread() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
  }

}
