package com.talnolio.licensing;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * A license file's content: the license fields and the license vendor's signature over them.
 * License files hold one serialised UserLicense.
 */
public final class UserLicense implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Map<String, String> license;
  private final byte[] signature;

  public UserLicense(Map<String, String> license, byte[] signature) {
    this.license = new TreeMap<String, String>(license);
    this.signature = signature;
  }

  public String get(String field) {
    return license.get(field);
  }

  public byte[] getSignature() {
    return signature;
  }

  /** The signed bytes: the fields as "name=value" lines in name order. */
  public byte[] getSignedContent() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : new TreeMap<String, String>(license).entrySet()) {
      sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
    }
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }
}
