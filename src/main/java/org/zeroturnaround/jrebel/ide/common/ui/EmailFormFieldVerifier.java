/*
 * Checks an email field by passing it to the bundled Apache Commons EmailValidator singleton.
 */
package org.zeroturnaround.jrebel.ide.common.ui;

import org.zeroturnaround.bundled.org.apache.commons.validator.routines.EmailValidator;

public class EmailFormFieldVerifier extends TextFormFieldVerifier {
  @Override
  public boolean isValid(String email) {

    EmailValidator validator = EmailValidator.getInstance();
    return validator.isValid(email);
  }
}
