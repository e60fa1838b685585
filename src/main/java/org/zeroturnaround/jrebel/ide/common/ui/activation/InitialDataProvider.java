/*
 * Builds the JRebelLicenseActivationPanel.Data that seeds the activation panel. It reads license
 * file, license server address, email and preferred mode from the configuration after init, and
 * the stored authentication token from preferences. The email-requesting flag is set separately
 * and copied into each Data it builds.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.io.File;

import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class InitialDataProvider {
  private final PreferencesWrapper preferences;
  private final JRebelConfiguration configuration;
  /**
   * Volatile so a value set on one thread is seen when getInitialData runs on another.
   */
  private volatile boolean isEmailRequestingDialog;

  public InitialDataProvider(PreferencesWrapper preferences,
                             JRebelConfiguration configuration) {
    this.preferences = preferences;
    this.configuration = configuration;
  }

  public void setEmailRequestingDialog(boolean emailRequestingDialog) {
    isEmailRequestingDialog = emailRequestingDialog;
  }

  public JRebelLicenseActivationPanel.Data getInitialData() {
    // Runs before each read, so the values reflect the configuration's current state.
    configuration.init();
    String activationCode = getActivationCode();
    File licenseFile = configuration.licenseFile().getValueOrDefault();
    String licenseServerAddress = configuration.licenseServerUrl().getValueOrDefault();
    String email = configuration.licenseServerEmail().getValueOrDefault();
    JRebelLicenseActivationPanel.Mode mode;
    // 0 selects license-file mode; 1 and any other value select license-server mode.
    switch (configuration.preferredLicense().getValueOrDefault()) {
      case 0:
        mode = JRebelLicenseActivationPanel.Mode.LICENSE_FILE;
        break;
      case 1:
        mode = JRebelLicenseActivationPanel.Mode.LICENSE_SERVER;
        break;
      default:
        mode = JRebelLicenseActivationPanel.Mode.LICENSE_SERVER;
        break;
    }
    return new JRebelLicenseActivationPanel.Data(
    mode,
    activationCode,
    licenseFile,
    licenseServerAddress,
    email,
    isEmailRequestingDialog
    );
  }

  private String getActivationCode() {
    // Returns the stored bytes Base64-encoded; a missing token gives an empty string.
    byte[] authToken = preferences.getPrefs().getBytes("jr_authentication_token");
    return authToken == null ? "" : Base64.encodeBase64String(authToken);
  }

}
