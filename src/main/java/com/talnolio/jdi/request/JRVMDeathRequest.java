package com.talnolio.jdi.request;

import com.sun.jdi.request.VMDeathRequest;
import com.talnolio.jdi.JRVirtualMachine;

public class JRVMDeathRequest extends JREventRequest implements VMDeathRequest {

  public JRVMDeathRequest(JRVirtualMachine virtualMachine, VMDeathRequest underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public VMDeathRequest underlying() {
    return (VMDeathRequest) super.underlying();
  }
}
