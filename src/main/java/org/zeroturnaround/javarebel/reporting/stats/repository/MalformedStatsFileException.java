/*
 * Checked I/O exception for stats data whose content is malformed, so callers catching IOException
 * also catch it.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository;

import java.io.IOException;

public class MalformedStatsFileException extends IOException {  
  private static final long serialVersionUID = 1L;

  public MalformedStatsFileException(String message) {
    super(message);
  }
}
