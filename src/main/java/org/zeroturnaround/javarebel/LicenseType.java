package org.zeroturnaround.javarebel;

/**
 * The kind of a license; the id is the one license files carry.
 */
public enum LicenseType {
  UNLICENSED(0),
  STANDARD(1),
  SERVER(3),
  EVALUATION(129);

  private final int id;

  LicenseType(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public static LicenseType fromId(int id) {
    for (LicenseType type : values()) {
      if (type.id == id) {
        return type;
      }
    }
    return UNLICENSED;
  }
}
