package org.zeroturnaround.javarebel;

import org.slf4j.LoggerFactory;

public class LicensingLoggerFactory {

  public static LicensingLogger getInstance(String name) {
    return new LicensingLogger(LoggerFactory.getLogger(name));
  }
}
