package com.talnolio.jrebel.util;

import java.util.ResourceBundle;

/**
 * Messages of the JRebel preferences (Messages.properties of this package).
 */
public final class MsgProvider {

  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.talnolio.jrebel.util.Messages");

  private MsgProvider() {
  }

  public static String getMsg(String key) {
    return BUNDLE.getString(key);
  }
}
