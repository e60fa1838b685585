package com.talnolio.jdi.event;

import com.sun.jdi.event.VMDisconnectEvent;
import com.talnolio.jdi.JRVirtualMachine;

public class JRVMDisconnectEvent extends JREvent implements VMDisconnectEvent {

  public JRVMDisconnectEvent(JRVirtualMachine virtualMachine, VMDisconnectEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public VMDisconnectEvent underlying() {
    return (VMDisconnectEvent) super.underlying();
  }
}
