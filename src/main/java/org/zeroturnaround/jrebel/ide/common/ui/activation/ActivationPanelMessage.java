/*
 * Turns a LicensingStatus into display text and a Type for the activation panel, or wraps given
 * values directly. The status checks run in a fixed order: loading, then activation status, then a
 * licensing error, and otherwise a valid-license message.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class ActivationPanelMessage {

  public enum Type {
    ERROR,
    IN_PROGRESS,
    SUCCESS,
  };

  private final String text;
  private final Type type;

  public ActivationPanelMessage(String text, Type type) {
    this.text = text;
    this.type = type;
  }

  public ActivationPanelMessage(LicensingStatus licensingStatus) {
    String text;
    Type type;
    if (licensingStatus.isLoading()) {
      text = licensingStatus.errorMessage.getHtml();
      type = Type.IN_PROGRESS;
    } else if (licensingStatus.hasActivationStatus()) {
      ActivationStatus activationStatus = licensingStatus.getActivationStatus();
      text = activationStatus.getMessage().getHtml();
      // Pending and timed-out activations both show as still in progress; one that is neither of
      // these nor confirmed is an error.
      if (activationStatus.isPending() || activationStatus.isTimeout()) {
        type = Type.IN_PROGRESS;
      } else if (activationStatus.isConfirmed()){
        type = Type.SUCCESS;
      } else {
        type = Type.ERROR;
        // When the activation text is the generic "Invalid input" and an error is present, the
        // error text goes through Messages.processMessage with a no-op field callback. It replaces
        // the text only if processing changed it; otherwise "Invalid input" stays.
        if (text.equals("Invalid input") && licensingStatus.hasError()) {
          // let's try to extract the error message from errorMessage
          String errMsg = licensingStatus.errorMessage.getHtml();
          String mappedMessage = Messages.processMessage(errMsg, field -> {});  // ignoring field mapping
          if (!mappedMessage.equals(errMsg)) {
            text = mappedMessage;
          }
        }
      }
    } else if (licensingStatus.hasError()) {
      text = licensingStatus.errorMessage.getHtml();
      type = Type.ERROR;
    } else {
      text = "Your license is valid";
      type = Type.SUCCESS;
    }
    this.text = text;
    this.type = type;
  }

  public String getText() {
    return text;
  }

  public Type getType() {
    return type;
  }

}
