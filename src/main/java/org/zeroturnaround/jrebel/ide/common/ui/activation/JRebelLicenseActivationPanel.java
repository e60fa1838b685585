package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.EmailFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.TextFormFieldVerifier;
import org.zeroturnaround.jrebel.ide.common.ui.WatermarkTextField;

/**
 * The "Team evaluation or commercial license" form: a License Server address and e-mail, an activation code or a
 * license file. Activate checks the form's fields and hands the data to the controller.
 */
public class JRebelLicenseActivationPanel extends AbstractActivationPanel {
  private static final long serialVersionUID = 1L;

  public enum Mode {
    ACTIVATION_CODE, LICENSE_FILE, LICENSE_SERVER
  }

  public static class Data {
    private final Mode mode;
    private final String activationCodeText;
    private final File licenseFile;
    private final String licenseServerAddress;
    private final String email;
    private final boolean emailRequestingDialog;

    public Data(Mode mode, String activationCodeText, File licenseFile, String licenseServerAddress, String email,
                boolean emailRequestingDialog) {
      this.mode = mode;
      this.activationCodeText = activationCodeText;
      this.licenseFile = licenseFile;
      this.licenseServerAddress = licenseServerAddress;
      this.email = email;
      this.emailRequestingDialog = emailRequestingDialog;
    }

    public Mode getMode() {
      return mode;
    }

    public String getActivationCodeText() {
      return activationCodeText;
    }

    public File getLicenseFile() {
      return licenseFile;
    }

    public String getLicenseServerAddress() {
      return licenseServerAddress;
    }

    public String getEmail() {
      return email;
    }

    @Override
    public String toString() {
      return "Data[mode=" + mode + ", licenseFile=" + licenseFile + ", licenseServerAddress=" + licenseServerAddress
          + ", email=" + email + ", emailRequestingDialog=" + emailRequestingDialog + "]";
    }
  }

  public interface Controller {
    void onButtonCancel(JRebelLicenseActivationPanel panel);

    void onButtonActivate_async(JRebelLicenseActivationPanel panel, Data data);

    Data getInitialData();

    IDEContextType getIDEContext();

    void onJRebelConfigurationButtonClick();
  }

  private static final TextFormFieldVerifier EMAIL_VERIFIER = new EmailFormFieldVerifier();

  private final Controller controller;
  final JRadioButton licenseServerRadio = new JRadioButton("Team URL (connect to License Server)");
  final JRadioButton activationCodeRadio = new JRadioButton("Activation code");
  final JRadioButton licenseFileRadio = new JRadioButton("License file");
  final WatermarkTextField licenseServerField = new WatermarkTextField();
  final WatermarkTextField emailField = new WatermarkTextField();
  final JTextArea activationCodeArea = new JTextArea(4, 40);
  final JTextField licenseFileField = new JTextField();
  private final JButton browseButton = new JButton("Browse...");
  private final JLabel messageLabel = new JHtmlLabel();

  public JRebelLicenseActivationPanel(Controller controller, LicensingStatus licensingStatus,
                                      ActivationPanelButtonManager buttonManager) {
    super(buttonManager);
    this.controller = controller;
    initComponents();

    Data data = controller.getInitialData();
    licenseServerField.setText(data.getLicenseServerAddress());
    emailField.setText(data.getEmail());
    activationCodeArea.setText(data.getActivationCodeText());
    licenseFileField.setText(data.getLicenseFile() == null ? "" : data.getLicenseFile().getPath());
    selectMode(data.getMode());
    if (data.emailRequestingDialog) {
      emailField.requestFocusInWindow();
    }

    if (licensingStatus.isLoading() || licensingStatus.hasError()) {
      showMessage(new ActivationPanelMessage(licensingStatus));
    }
  }

  private void initComponents() {
    setLayout(new GridBagLayout());
    ButtonGroup group = new ButtonGroup();
    group.add(licenseServerRadio);
    group.add(activationCodeRadio);
    group.add(licenseFileRadio);
    licenseServerRadio.addActionListener(e -> updateFields());
    activationCodeRadio.addActionListener(e -> updateFields());
    licenseFileRadio.addActionListener(e -> updateFields());
    licenseServerField.setHint("https://license-server-address/team-url");
    emailField.setHint("E-mail address");
    activationCodeArea.setLineWrap(true);
    browseButton.addActionListener(e -> chooseLicenseFile());

    addRow(new JLabel(Messages.LBL_ACTIVATE_JREBEL_WITH_LICENSE), 0);
    addRow(licenseServerRadio, 0);
    addRow(licenseServerField, 20);
    addRow(emailField, 20);
    addRow(activationCodeRadio, 0);
    JScrollPane activationCodeBox = new JScrollPane(activationCodeArea);
    activationCodeBox.setMinimumSize(activationCodeBox.getPreferredSize()); // its four rows, also when a long message takes room
    addRow(activationCodeBox, 20);
    addRow(licenseFileRadio, 0);
    GridBagConstraints c = rowConstraints(20);
    c.gridwidth = 1;
    add(licenseFileField, c);
    c = rowConstraints(4);
    c.gridx = 1;
    c.gridwidth = 1;
    c.weightx = 0;
    add(browseButton, c);
    row++;
    addRow(messageLabel, 0);
    clearMessage();
  }

  private int row;

  private GridBagConstraints rowConstraints(int indent) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = row;
    c.gridwidth = 2;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets = new Insets(2, indent, 2, 0);
    return c;
  }

  private void addRow(JComponent component, int indent) {
    add(component, rowConstraints(indent));
    row++;
  }

  private void chooseLicenseFile() {
    JFileChooser chooser = new JFileChooser(licenseFileField.getText());
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      licenseFileField.setText(chooser.getSelectedFile().getPath());
    }
  }

  private void selectMode(Mode mode) {
    (mode == Mode.LICENSE_SERVER ? licenseServerRadio : mode == Mode.LICENSE_FILE ? licenseFileRadio : activationCodeRadio)
        .setSelected(true);
    updateFields();
  }

  private Mode getMode() {
    return licenseServerRadio.isSelected() ? Mode.LICENSE_SERVER
        : licenseFileRadio.isSelected() ? Mode.LICENSE_FILE : Mode.ACTIVATION_CODE;
  }

  private void updateFields() {
    Mode mode = getMode();
    licenseServerField.setEnabled(mode == Mode.LICENSE_SERVER);
    emailField.setEnabled(mode == Mode.LICENSE_SERVER);
    activationCodeArea.setEnabled(mode == Mode.ACTIVATION_CODE);
    licenseFileField.setEnabled(mode == Mode.LICENSE_FILE);
    browseButton.setEnabled(mode == Mode.LICENSE_FILE);
  }

  /** Checks the fields of the chosen mode; hands the data to the controller only when they are valid. */
  void onActivate() {
    Mode mode = getMode();
    boolean valid;
    switch (mode) {
      case LICENSE_SERVER:
        valid = TextFormFieldVerifier.NOT_BLANK.verify(licenseServerField) & EMAIL_VERIFIER.verify(emailField);
        break;
      case LICENSE_FILE:
        valid = TextFormFieldVerifier.NOT_BLANK.verify(licenseFileField);
        break;
      default:
        valid = TextFormFieldVerifier.NOT_BLANK.verify(activationCodeArea);
        break;
    }
    if (!valid) {
      return;
    }
    String licenseFile = licenseFileField.getText().trim();
    Data data = new Data(mode, StringUtils.deleteWhitespace(activationCodeArea.getText()),
        licenseFile.isEmpty() ? null : new File(licenseFile), licenseServerField.getText().trim(), emailField.getText().trim(), false);
    showMessage(new ActivationPanelMessage("Activating JRebel...", ActivationPanelMessage.Type.IN_PROGRESS));
    controller.onButtonActivate_async(this, data);
  }

  @Override
  protected JLabel getMessageLabel() {
    return messageLabel;
  }

  @Override
  public void setFormEnabled(boolean enabled) {
    licenseServerRadio.setEnabled(enabled);
    activationCodeRadio.setEnabled(enabled);
    licenseFileRadio.setEnabled(enabled);
    buttonManager.primaryButton.setEnabled(enabled);
    if (enabled) {
      updateFields();
    } else {
      licenseServerField.setEnabled(false);
      emailField.setEnabled(false);
      activationCodeArea.setEnabled(false);
      licenseFileField.setEnabled(false);
      browseButton.setEnabled(false);
    }
  }

  @Override
  protected void updateButtons() {
    buttonManager.reset();
    buttonManager.primaryButton.configure(ActivationPanelButton.Content.ACTIVATE_JREBEL, e -> onActivate());
    buttonManager.closeButton.configure(ActivationPanelButton.Content.CLOSE, e -> controller.onButtonCancel(this));
    if (controller.getIDEContext() != IDEContextType.STANDALONE) {
      buttonManager.secondaryButton.configure(ActivationPanelButton.Content.OPEN_CONF, e -> controller.onJRebelConfigurationButtonClick());
    }
  }
}
