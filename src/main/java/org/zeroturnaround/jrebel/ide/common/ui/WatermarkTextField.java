package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

/**
 * Text field that shows a dimmed hint while it is empty and unfocused; while the hint is shown,
 * getText returns "" so callers never read the hint as input.
 */
public class WatermarkTextField extends JTextField implements FocusListener {

  private static final long serialVersionUID = 1L;

  private String hint = "";
  private boolean showingHint = true;
  // Color of text when entered by the end-user
  private Color foreground;
  // Color of text when this is a "hint" text, derived from the normal foreground
  private Color hintForeground;
  // Font in case of hint text
  private Font hintFont;
  // Normal font if there is no hint text
  private Font normalFont;

  public WatermarkTextField() {
    addFocusListener(this);
    foreground = getForeground();
    if (foreground == null) {
      // Fall back to the default label color when no foreground is available
      foreground = SwingUtils.getDefaultJLabelTextColor();
    }
    hintForeground = doHintColor(foreground);
    normalFont = getFont();
    hintFont = normalFont;
    refresh();
  }

  public void setHint(String hint) {
    this.hint = hint == null ? "" : hint;
    refresh();
  }

  @Override
  public void setFont(Font font) {
    super.setFont(font);
    if (font != null) {
      normalFont = font;
      hintFont = font;
    }
    refresh();
  }

  protected static Color doHintColor(Color original) {
    // Hint color keeps hue and saturation and moves brightness 0.4 toward the middle, e.g. 1.0
    // becomes 0.6 and 0.2 becomes 0.6.
    float[] hsb = Color.RGBtoHSB(original.getRed(), original.getGreen(), original.getBlue(), null);
    // If original color is light then make watermark text a little bit more dark
    if (hsb[2] > 0.5f) {
      hsb[2] -= 0.4f;
    } else {
      hsb[2] += 0.4f;
    }
    hsb[2] = Math.min(1, Math.max(hsb[2], 0));
    return new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
  }

  /** {@inheritDoc} */
  @Override
  public void setForeground(Color color) {
    super.setForeground(color);
    foreground = getForeground();
    if (foreground == null) {
      // Fall back to the default label color when no foreground is available
      foreground = SwingUtils.getDefaultJLabelTextColor();
    }
    hintForeground = doHintColor(foreground);
    refresh();
  }

  private void refresh() {
    if (showingHint) {
      // A document may not be installed yet when the overridden setters run, so styling waits
      // until one exists.
      if (getDocument() != null) {
        // Super setters are used because the overridden ones call refresh again.
        super.setForeground(hintForeground);
        super.setFont(hintFont);
        super.setText(hint);
      }
    } else {
      if (getDocument() != null) {
        super.setForeground(foreground);
        super.setFont(normalFont);
        super.setText("");
      }
    }
    revalidate();
    repaint();
  }

  @Override
  public void focusGained(FocusEvent e) {
    // The hint is only swapped when there is no user text, so typed input survives focus changes.
    if (getText().isEmpty()) {
      showingHint = false;
      refresh();
    }
  }

  @Override
  public void focusLost(FocusEvent e) {
    if (getText().isEmpty()) {
      showingHint = true;
      refresh();
    }
  }

  @Override
  public void setText(@Nullable String text) {
    String newText = StringUtils.trimToEmpty(text);
    super.setText(newText);
    // Leaving hint mode makes refresh clear the field, so non-empty text is written again
    // afterwards.
    showingHint = newText.isEmpty();
    refresh();
    if (!newText.isEmpty()) {
      super.setText(newText);
    }
  }

  @Override
  public String getText() {
    return showingHint ? "" : super.getText();
  }

}
