package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.ide.common.ui.EmailFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.PhoneFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.TextFormFieldVerifier;

/**
 * The individual trial registered online: name, e-mail, phone and organization go to the controller once every
 * field is valid; the fields the registration refuses are marked.
 */
public class JRebelTrialOnlineActivationPanel extends AbstractActivationPanel {
  private static final long serialVersionUID = 1L;
  private static final String LICENSE_AGREEMENT_LINK = "https://vendor.example/legal/jrebel-license-agreement";

  public interface Controller {
    boolean isTrialRegistrationAvailable();

    void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel source, TrialRegistrationFormData formData);

    void onUserOpensLicenseAgreement(JRebelTrialOnlineActivationPanel source, String defaultLink);
  }

  private final JRebelActivationDialog.Controller controller;
  final JTextField firstNameField = new JTextField(20);
  final JTextField lastNameField = new JTextField(20);
  final JTextField emailField = new JTextField(20);
  final JTextField phoneField = new JTextField(20);
  final JTextField organizationField = new JTextField(20);
  private final JLabel messageLabel = new JHtmlLabel();
  private int row;

  public JRebelTrialOnlineActivationPanel(JRebelActivationDialog.Controller controller, ActivationPanelButtonManager buttonManager) {
    super(buttonManager);
    this.controller = controller;
    setLayout(new GridBagLayout());
    addRow("First name", firstNameField);
    addRow("Last name", lastNameField);
    addRow("E-mail", emailField);
    addRow("Phone", phoneField);
    addRow("Organization", organizationField);
    JHtmlLabel agreement = new JHtmlLabel();
    agreement.setText("By starting the trial you accept the <a href=\"" + LICENSE_AGREEMENT_LINK + "\">license agreement</a>.");
    agreement.addLinkListener((source, link) -> controller.onUserOpensLicenseAgreement(this, link));
    addRow(null, agreement);
    addRow(null, messageLabel);
    clearMessage();
  }

  private void addRow(String label, java.awt.Component field) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridy = row++;
    c.insets = new Insets(2, 0, 2, 8);
    c.anchor = GridBagConstraints.WEST;
    if (label != null) {
      add(new JLabel(label), c);
    }
    c.gridx = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    if (label == null) {
      c.gridx = 0;
      c.gridwidth = 2;
    }
    add(field, c);
  }

  /** Sends the form to the controller only when every field is valid. */
  void onStartTrial() {
    boolean valid = TextFormFieldVerifier.NOT_BLANK.verify(firstNameField)
        & TextFormFieldVerifier.NOT_BLANK.verify(lastNameField)
        & new EmailFormFieldVerifier().verify(emailField)
        & new PhoneFormFieldVerifier().verify(phoneField)
        & TextFormFieldVerifier.NOT_BLANK.verify(organizationField);
    if (!valid) {
      return;
    }
    showMessage(new ActivationPanelMessage("Registering your trial...", ActivationPanelMessage.Type.IN_PROGRESS));
    controller.onButtonStartTrial_async(this, new TrialRegistrationFormData(firstNameField.getText().trim(),
        lastNameField.getText().trim(), emailField.getText().trim(), phoneField.getText().trim(), organizationField.getText().trim()));
  }

  @Override
  protected String processMessage(String message) {
    return Messages.processMessage(message, this::markField);
  }

  private void markField(String field) {
    JTextComponent component = "first_name".equals(field) ? firstNameField : "last_name".equals(field) ? lastNameField
        : "phone".equals(field) ? phoneField : "organization".equals(field) ? organizationField : emailField;
    new TextFormFieldVerifier() {
      @Override
      public boolean isValid(String text) {
        return false;
      }
    }.verify(component);
  }

  @Override
  protected JLabel getMessageLabel() {
    return messageLabel;
  }

  @Override
  public void setFormEnabled(boolean enabled) {
    for (JTextField field : new JTextField[] {firstNameField, lastNameField, emailField, phoneField, organizationField}) {
      field.setEnabled(enabled);
    }
    buttonManager.primaryButton.setEnabled(enabled && controller.isTrialRegistrationAvailable());
  }

  @Override
  protected void updateButtons() {
    buttonManager.reset();
    buttonManager.primaryButton.configure(ActivationPanelButton.Content.ACTIVATE_JREBEL, e -> onStartTrial());
    buttonManager.primaryButton.setEnabled(controller.isTrialRegistrationAvailable());
    buttonManager.closeButton.configure(ActivationPanelButton.Content.CLOSE, e -> controller.onCloseClick());
  }
}
