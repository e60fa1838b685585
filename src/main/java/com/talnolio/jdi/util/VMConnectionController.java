package com.talnolio.jdi.util;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.spi.Connection;

/**
 * Told by the virtual machine manager about the connections it wraps and the virtual machines created on them.
 */
public interface VMConnectionController {

  void onConnectionWrapped(Connection wrapped, Connection original);

  void onVirtualMachineCreated(VirtualMachine vm, Connection connection);
}
