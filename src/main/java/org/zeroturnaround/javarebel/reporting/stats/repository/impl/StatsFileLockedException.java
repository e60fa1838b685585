/*
 * A checked IOException subtype that carries only a message and adds no state.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.IOException;

class StatsFileLockedException extends IOException {
  
  private static final long serialVersionUID = 1L;

  public StatsFileLockedException(String message) {
    super(message);
  }
}
