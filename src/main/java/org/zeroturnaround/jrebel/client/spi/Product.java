package org.zeroturnaround.jrebel.client.spi;

/**
 * The IDE (or tool) the client runs in.
 */
public enum Product {
  ECLIPSE,
  INTELLIJ,
  NETBEANS,
  JDEVELOPER,
  STANDALONE
}
