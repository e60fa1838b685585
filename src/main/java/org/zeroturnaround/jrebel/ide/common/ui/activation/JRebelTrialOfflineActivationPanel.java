package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.ide.common.ui.TextFormFieldVerifier;

/**
 * The individual trial when it can't be registered online: the user pastes the trial activation code.
 */
public class JRebelTrialOfflineActivationPanel extends AbstractActivationPanel {
  private static final long serialVersionUID = 1L;

  public interface Controller {
    void onButtonActivate(JRebelTrialOfflineActivationPanel panel, String text);
  }

  private final JRebelActivationDialog.Controller controller;
  final JTextArea activationCodeArea = new JTextArea(6, 40);
  private final JLabel messageLabel = new JHtmlLabel();

  public JRebelTrialOfflineActivationPanel(JRebelActivationDialog.Controller controller, ActivationPanelButtonManager buttonManager) {
    super(buttonManager);
    this.controller = controller;
    setLayout(new BorderLayout(0, 8));
    setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    add(new JLabel(Messages.wrapHtml("Online trial registration is not available.\nPaste your trial activation code:", true)), BorderLayout.NORTH);
    activationCodeArea.setLineWrap(true);
    add(new JScrollPane(activationCodeArea), BorderLayout.CENTER);
    JPanel messagePanel = new JPanel(new BorderLayout());
    messagePanel.add(messageLabel);
    add(messagePanel, BorderLayout.SOUTH);
    clearMessage();
  }

  /** Hands the pasted code to the controller, unless the field is empty. */
  void onActivate() {
    if (TextFormFieldVerifier.NOT_BLANK.verify(activationCodeArea)) {
      showMessage(new ActivationPanelMessage("Activating JRebel...", ActivationPanelMessage.Type.IN_PROGRESS));
      controller.onButtonActivate(this, StringUtils.deleteWhitespace(activationCodeArea.getText()));
    }
  }

  @Override
  protected JLabel getMessageLabel() {
    return messageLabel;
  }

  @Override
  public void setFormEnabled(boolean enabled) {
    activationCodeArea.setEnabled(enabled);
    buttonManager.primaryButton.setEnabled(enabled);
  }

  @Override
  protected void updateButtons() {
    buttonManager.reset();
    buttonManager.primaryButton.configure(ActivationPanelButton.Content.ACTIVATE, e -> onActivate());
    buttonManager.closeButton.configure(ActivationPanelButton.Content.CLOSE, e -> controller.onCloseClick());
  }
}
