package org.zeroturnaround.jrebel.ide.common.ui.activation;

import static org.junit.Assume.assumeFalse;
import static org.zeroturnaround.jrebel.ide.common.ui.activation.WizardDriver.*;

import java.awt.GraphicsEnvironment;
import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.registration.TrialRegistrationStandIn;

/**
 * The wizard's individual trial registered online, with the registration service's host pointed at the trial
 * registration stand-in ({@code rebel.staging.<host>}). Needs a display; skipped when headless.
 */
public class OnlineTrialWizardTest {
  @ClassRule
  public static final TemporaryFolder tmp = new TemporaryFolder();
  private static TrialRegistrationStandIn service;

  @BeforeClass
  public static void openWizardWithRegistrationService() throws Exception {
    // Skips rather than fails without a display, because the wizard's dialog cannot be shown
    // there. Setup stops here, and both teardown calls then meet null.
    assumeFalse(GraphicsEnvironment.isHeadless());
    // Gives rebel.base a fresh folder, which the class rule deletes after the class runs.
    System.setProperty("rebel.base", tmp.newFolder("jrebel").getAbsolutePath());
    File keyStore = new File("../stubs/target/registration-stand-in.p12");
    service = TrialRegistrationStandIn.start(0, keyStore);
    // Trusts the same PKCS12 file the service serves from. JSSE reads these properties once, when
    // the default SSL context is first built, so they must be set before the wizard opens a
    // connection.
    System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", TrialRegistrationStandIn.PASSWORD);
    // Routes the registration host from the class comment to the local service. This must come
    // after start(), because it needs the port the service got.
    System.setProperty("rebel.staging.headless.licensing-vendor.example", "127.0.0.1:" + service.getPort());
    openWizard();
  }

  @AfterClass
  public static void closeWizardAndService() throws Exception {
    // Both calls tolerate a setup that stopped early: closeWizard checks for a dialog, and service
    // is checked for null here.
    closeWizard();
    if (service != null) {
      service.stop();
    }
  }

  @Test
  public void registrationShowsTheServicesRefusalThenTheConnectionErrorOnceItIsGone() throws Exception {
    onEdt(() -> {
      dialog.tabbedPanel.setSelectedIndex(1);
      // The cast fails with ClassCastException if tab 1 stops being the online trial panel.
      JRebelTrialOnlineActivationPanel p = (JRebelTrialOnlineActivationPanel) dialog.tabbedPanel.getSelectedComponent();
      p.firstNameField.setText("Ada");
      p.lastNameField.setText("Lovelace");
      p.emailField.setText("ada@example.com");
      p.phoneField.setText("+44 20 7946 0000");
      p.organizationField.setText("Analytical Engines");
      button("Activate JRebel").doClick();
      return null;
    });
    waitFor(() -> message().contains(TrialRegistrationStandIn.REASON));
    // Stopping the service between the two clicks makes the second attempt fail to connect,
    // instead of being refused again.
    service.stop();
    onEdt(() -> {
      // Uses the fields that were filled in before the first attempt.
      button("Activate JRebel").doClick();
      return null;
    });
    waitFor(() -> message().contains("Trial registration connection failed."));
  }
}
