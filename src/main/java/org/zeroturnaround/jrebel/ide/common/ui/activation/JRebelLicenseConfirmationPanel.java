package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanel;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;

/**
 * Shows the license the dialog found or activated: JRebel activated (until when, to whom), or that the trial or
 * license has ended. "Change license" / "Enter a license" go back to the license form.
 */
public class JRebelLicenseConfirmationPanel extends AbstractActivationPanel {
  private static final long serialVersionUID = 1L;

  private final JRebelActivationDialog.Controller controller;
  private final LicensingStatus licensingStatus;
  private final LicenseChangeTracker licenseChangeTracker;
  private final ActionListener changeLicenseListener;
  private final JLabel titleLabel = new JLabel();
  private final JLabel messageLabel = new JHtmlLabel();

  public JRebelLicenseConfirmationPanel(JRebelActivationDialog.Controller controller, LicensingStatus licensingStatus,
                                        ActivationPanelButtonManager buttonManager, LicenseChangeTracker licenseChangeTracker,
                                        ActionListener changeLicenseListener) {
    super(buttonManager);
    this.controller = controller;
    this.licensingStatus = licensingStatus;
    this.licenseChangeTracker = licenseChangeTracker;
    this.changeLicenseListener = changeLicenseListener;

    setLayout(new BorderLayout(0, 8));
    setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize() + 4f));
    add(titleLabel, BorderLayout.NORTH);
    add(messageLabel, BorderLayout.CENTER);
    add(new LicenseDataPanel(licensingStatus), BorderLayout.SOUTH);

    boolean trial = licensingStatus.isEvaluation() || !licensingStatus.hasLicense();
    if (licensingStatus.isValid()) {
      titleLabel.setIcon(Icons.ACTIVATION_RESULT_OK);
      titleLabel.setText(licenseChangeTracker.isLicenseChanged() ? Messages.LBL_CONFIRMATION_JREBEL_ACTIVATED : Messages.LBL_JREBEL_IS_ACTIVATED);
      messageLabel.setText(Messages.wrapHtml(trial ? Messages.getTrialActiveMessage(licensingStatus)
          : Messages.getLicenseActivatedMessage(licensingStatus), true));
    } else {
      titleLabel.setIcon(Icons.ACTIVATION_RESULT_ERROR);
      titleLabel.setText(trial ? Messages.LBL_CONFIRMATION_YOUR_TRIAL_EXPIRED : Messages.LBL_JREBEL_LICENSE_EXPIRED);
      if (licensingStatus.hasLicense() && licensingStatus.license.getValidUntil() != null) {
        messageLabel.setText(trial ? Messages.getTrialExpiredMessage(licensingStatus) : Messages.getLicenseExpiredMessage(licensingStatus));
      } else if (licensingStatus.hasError()) {
        messageLabel.setText(licensingStatus.errorMessage.getHtml());
      }
    }
  }

  @Override
  protected JLabel getMessageLabel() {
    return messageLabel;
  }

  @Override
  public void setFormEnabled(boolean enabled) {
    buttonManager.secondaryButton.setEnabled(enabled);
  }

  @Override
  protected void updateButtons() {
    buttonManager.reset();
    if (licensingStatus.isValid()) {
      buttonManager.secondaryButton.configure(licensingStatus.isEvaluation() ? ActivationPanelButton.Content.ENTER_A_LICENSE
          : ActivationPanelButton.Content.CHANGE_LICENSE, changeLicenseListener);
      controller.configureCloseButtonForValidLicense(buttonManager.closeButton, licenseChangeTracker);
    } else {
      buttonManager.primaryButton.configure(ActivationPanelButton.Content.ENTER_A_LICENSE, changeLicenseListener);
      buttonManager.closeButton.configure(ActivationPanelButton.Content.CLOSE, e -> controller.onCloseClick());
    }
  }
}
