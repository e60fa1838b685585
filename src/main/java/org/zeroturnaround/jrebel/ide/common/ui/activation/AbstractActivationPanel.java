/*
 * Base activation panel that shows an ActivationPanelMessage in a label supplied by the subclass,
 * choosing icon, colour and form enablement by the message type. Error messages are also written
 * to the console log and the plugin log, and are passed through processMessage before display.
 * Label changes are wrapped in SwingUtils.safeSwingOperation. Subclasses supply the label, form
 * enabling and button updates, and the button updates run each time onPanelDisplayed is called.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.UiColor;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public abstract class AbstractActivationPanel extends JPanel implements IActivationPanel {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(AbstractActivationPanel.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(AbstractActivationPanel.class);

  private static final long serialVersionUID = 4679298954889551858L;

  /**
   * Shared holder of the primary, secondary and close buttons, which subclasses set up in
   * updateButtons.
   */
  protected ActivationPanelButtonManager buttonManager;

  public AbstractActivationPanel(ActivationPanelButtonManager buttonManager) {
    this.buttonManager = buttonManager;
  }

  @Override
  public void showMessage(final ActivationPanelMessage message) {
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        JLabel labelMessage = getMessageLabel();
        if (ActivationPanelMessage.Type.ERROR.equals(message.getType())) {
          consoleLog.error(message.getText());
          log.warn("activation panel error: {}", message.getText());
          labelMessage.setText(processMessage(message.getText()));
        } else {
          labelMessage.setText(message.getText());
        }

        // In-progress disables the form so input cannot change while activation runs; error and
        // success re-enable it. A message of any other type keeps the previous icon, colour and
        // enablement.
        if (ActivationPanelMessage.Type.ERROR.equals(message.getType())) {
          labelMessage.setIcon(Icons.ACTIVATION_RESULT_ERROR);
          labelMessage.setForeground(UiColor.MESSAGE_COLOR_ERROR);
          setFormEnabled(true);
        } else if (ActivationPanelMessage.Type.IN_PROGRESS.equals(message.getType())) {
          labelMessage.setIcon(Icons.ACTIVATION_IN_PROGRESS);
          labelMessage.setForeground(UiColor.MESSAGE_COLOR_IN_PROGRESS);
          setFormEnabled(false);
        } else if (ActivationPanelMessage.Type.SUCCESS.equals(message.getType())) {
          labelMessage.setIcon(Icons.FORM_FIELD_OK);
          labelMessage.setForeground(UiColor.MESSAGE_COLOR_OK);
          setFormEnabled(true);
        }
        labelMessage.setVisible(true);
      }
    });
  }

  /**
   * Hook applied only to error text; it returns the text unchanged unless a subclass overrides it.
   */
  protected String processMessage(String message) {
    return message;
  }

  protected abstract JLabel getMessageLabel();

  public abstract void setFormEnabled(boolean enabled);

  @Override
  public void clearMessage() {
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        JLabel labelMessage = getMessageLabel();
        labelMessage.setIcon(null);
        // A single space instead of an empty string keeps the label one text line tall, so the
        // layout does not shift.
        labelMessage.setText(" ");
      }
    });
  }

  protected abstract void updateButtons();

  public void onPanelDisplayed() {
    updateButtons();
  }
}
