package com.talnolio.javarebel;

/**
 * A place to find a license in. Returns null when it holds none.
 */
public interface LicenseProvider {
  LicenseResult load() throws LeaseServerException;
}
