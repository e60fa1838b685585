package org.zeroturnaround.javarebel.preferences;

import java.nio.charset.StandardCharsets;

/**
 * How the preference values are kept as bytes: the UTF-8 text of the value. Null stays null (absent).
 */
public class PreferenceConverter {

  public static byte[] encodeString(String value) {
    return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
  }

  public static String decodeString(byte[] bytes) {
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }

  public static byte[] encodeLong(long value) {
    return encodeString(Long.toString(value));
  }

  public static byte[] encodeInt(int value) {
    return encodeString(Integer.toString(value));
  }

  public static byte[] encodeBool(boolean value) {
    return encodeString(Boolean.toString(value));
  }
}
