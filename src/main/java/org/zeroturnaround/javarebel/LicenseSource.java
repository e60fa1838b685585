package org.zeroturnaround.javarebel;

/**
 * Where a license comes from.
 */
public enum LicenseSource {
  NONE(0, "NONE"),
  FILE(1, "FILE"),
  SERVER(3, "LS");

  private final int id;
  private final String code;

  LicenseSource(int id, String code) {
    this.id = id;
    this.code = code;
  }

  public int getId() {
    return id;
  }

  public String getCode() {
    return code;
  }
}
