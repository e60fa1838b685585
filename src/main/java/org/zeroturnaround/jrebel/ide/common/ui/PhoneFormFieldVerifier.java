/*
 * Accepts phone text only if the whole string matches: first a digit, plus sign or parenthesis,
 * then one or more of those, hyphens or spaces.
 */
package org.zeroturnaround.jrebel.ide.common.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneFormFieldVerifier extends TextFormFieldVerifier {

  private static final Pattern phone = Pattern.compile("[\\+0-9\\(\\)]+[\\+0-9\\- \\(\\)]+");
  private static final Matcher matcher = phone.matcher("");

  @Override
  public boolean isValid(String text) {

    return matcher.reset(text).matches();
  }
}
