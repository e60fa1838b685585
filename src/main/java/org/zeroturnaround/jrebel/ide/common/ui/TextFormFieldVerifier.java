package org.zeroturnaround.jrebel.ide.common.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;

/**
 * Checks the text of a form field and marks the field when the text is not valid.
 */
public abstract class TextFormFieldVerifier {
  private static final String NORMAL_BORDER = "TextFormFieldVerifier.normalBorder";

  /** Accepts any text that is not blank. */
  public static final TextFormFieldVerifier NOT_BLANK = new TextFormFieldVerifier() {
    @Override
    public boolean isValid(String text) {
      return StringUtils.isNotBlank(text);
    }
  };

  public abstract boolean isValid(String text);

  /**
   * Checks the field's text: a field whose text is not valid gets a red frame, a valid one its own border back.
   *
   * @return whether the text is valid
   */
  public boolean verify(JTextComponent field) {
    boolean valid = isValid(field.getText());
    if (field.getClientProperty(NORMAL_BORDER) == null && field.getBorder() != null) {
      field.putClientProperty(NORMAL_BORDER, field.getBorder());
    }
    Border normal = (Border) field.getClientProperty(NORMAL_BORDER);
    field.setBorder(valid ? normal : BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UiColor.MESSAGE_COLOR_ERROR), normal));
    field.setToolTipText(valid ? null : "Not valid");
    return valid;
  }
}
