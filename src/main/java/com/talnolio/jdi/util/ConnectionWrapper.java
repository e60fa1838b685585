package com.talnolio.jdi.util;

import com.sun.jdi.connect.spi.Connection;

import java.io.IOException;

/**
 * The connection to a debugged VM as the virtual machine manager hands it to JDI: passes the packets through.
 */
public class ConnectionWrapper extends Connection {

  private final Connection underlying;

  public ConnectionWrapper(VMConnectionController controller, Connection underlying) {
    this.underlying = underlying;
  }

  @Override
  public byte[] readPacket() throws IOException {
    return underlying.readPacket();
  }

  @Override
  public void writePacket(byte[] pkt) throws IOException {
    underlying.writePacket(pkt);
  }

  @Override
  public void close() throws IOException {
    underlying.close();
  }

  @Override
  public boolean isOpen() {
    return underlying.isOpen();
  }
}
