package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.offline.LicServerPanel;

/**
 * The data of a license: licensee, organization and e-mail; for a License Server license also the offline seat panel.
 */
public class LicenseDataPanel extends JPanel implements LicenseDataPanelController {
  private static final long serialVersionUID = 1L;

  public LicenseDataPanel(LicensingStatus status) {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    Licensing.SDKLicenseInfo license = status.license;
    if (license == null) {
      return;
    }
    addLine("Licensee", license.getLicenseeName());
    addLine("Organization", license.getLicenseeOrganization());
    addLine("E-mail", license.getEMail());
    addLine("License type", license.getLicenseType().name().toLowerCase(Locale.ENGLISH));
    if (status.hasServerLicense()) {
      add(new LicServerPanel(this, status));
    }
  }

  private void addLine(String name, String value) {
    if (StringUtils.isNotBlank(value)) {
      add(new JLabel(name + ": " + value));
    }
  }
}
