package com.talnolio.jrebel.ide.jdev.util;

import java.util.ResourceBundle;

/**
 * Messages of the JDeveloper add-in (Messages.properties of this package).
 */
public final class MsgProvider {

  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.talnolio.jrebel.ide.jdev.util.Messages");

  private MsgProvider() {
  }

  public static String getMsg(String key) {
    return BUNDLE.getString(key);
  }
}
