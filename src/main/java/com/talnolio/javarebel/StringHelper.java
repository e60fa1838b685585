package com.talnolio.javarebel;

import java.util.UUID;

import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;

final class StringHelper {
  static byte[] decodeBase64(String text) {
    return Base64.decodeBase64(text);
  }

  static String generateGuid() {
    return UUID.randomUUID().toString();
  }
}
