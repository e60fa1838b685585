package org.zeroturnaround.javarebel;

/**
 * A licensing message shown to the user, as plain text or as HTML.
 */
public class LicensingMessage {
  private final String text;

  public LicensingMessage(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public String getHtml() {
    return text == null ? null : text.replace("\n", "<br>");
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LicensingMessage && (text == null ? ((LicensingMessage) o).text == null : text.equals(((LicensingMessage) o).text));
  }

  @Override
  public int hashCode() {
    return text == null ? 0 : text.hashCode();
  }

  @Override
  public String toString() {
    return text;
  }
}
