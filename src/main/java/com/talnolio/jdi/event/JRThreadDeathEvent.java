package com.talnolio.jdi.event;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ThreadDeathEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRThreadDeathEvent extends JREvent implements ThreadDeathEvent {

  public JRThreadDeathEvent(JRVirtualMachine virtualMachine, ThreadDeathEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public ThreadDeathEvent underlying() {
    return (ThreadDeathEvent) super.underlying();
  }

  public ThreadReference thread() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
  }
}
