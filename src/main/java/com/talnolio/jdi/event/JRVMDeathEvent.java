package com.talnolio.jdi.event;

import com.sun.jdi.event.VMDeathEvent;
import com.talnolio.jdi.JRVirtualMachine;

public class JRVMDeathEvent extends JREvent implements VMDeathEvent {

  public JRVMDeathEvent(JRVirtualMachine virtualMachine, VMDeathEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public VMDeathEvent underlying() {
    return (VMDeathEvent) super.underlying();
  }
}
