package org.zeroturnaround.jrebel.ide.common.ui.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.zeroturnaround.jrebel.ide.common.ui.activation.WizardDriver.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;

import stubs.licenseserver.LicenseServerStandIn;

/**
 * The Activation Wizard's dialog as {@code Config} opens it on the agent-jar stand-in, driven through its components.
 * Needs a display (CI runs the tests under xvfb-run); skipped when headless.
 */
public class ActivationWizardTest {
  @ClassRule
  public static final TemporaryFolder tmp = new TemporaryFolder();
  private static LicenseServerStandIn server;

  @BeforeClass
  public static void openWizardWithLicenseServer() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    System.setProperty("rebel.base", tmp.newFolder("jrebel").getAbsolutePath());
    server = LicenseServerStandIn.start(0);
    openWizard();
  }

  @AfterClass
  public static void closeWizardAndServer() throws Exception {
    closeWizard();
    // When headless, the assumption in @BeforeClass skips every test, but @AfterClass still runs
    // with server still null.
    if (server != null) {
      server.stop();
    }
  }

  @Test
  public void wizardShowsTheLicenseFormAndTheTrialTheLicensingOffers() throws Exception {
    assertTrue(dialog.isShowing());
    assertEquals("Team evaluation or commercial license", dialog.tabbedPanel.getTitleAt(0));
    // The second tab is the online trial panel only when the licensing offers trial registration.
    assertEquals(JRebelLicensing.getInstance().isTrialRegistrationAvailable(),
        dialog.tabbedPanel.getComponentAt(1) instanceof JRebelTrialOnlineActivationPanel);
    // the form fits the panel: the activation-code box shows its four rows
    onEdt(() -> {
      JTextArea code = licensePanel().activationCodeArea;
      assertEquals(code.getPreferredSize().height, code.getParent().getHeight());
      return null;
    });
  }

  @Test
  public void licenseServerRefusalIsShownInTheDialog() throws Exception {
    // Swing components are touched only on the event dispatch thread. The answer is awaited
    // outside it with waitFor.
    onEdt(() -> {
      JRebelLicenseActivationPanel p = licensePanel();
      p.licenseServerRadio.doClick();
      p.licenseServerField.setText(server.getUrl());
      p.emailField.setText("dev@example.com");
      button("Activate JRebel").doClick();
      return null;
    });
    // Activation answers later, so the message is polled rather than checked at once.
    waitFor(() -> message().contains(LicenseServerStandIn.REASON));
  }

  @Test
  public void licenseFileThatDoesNotVerifyIsNotAValidLicense() throws Exception {
    File file = tmp.newFile("jrebel.lic");
    Files.write(file.toPath(), "not a license".getBytes("UTF-8"));
    onEdt(() -> {
      JRebelLicenseActivationPanel p = licensePanel();
      p.licenseFileRadio.doClick();
      p.licenseFileField.setText(file.getPath());
      button("Activate JRebel").doClick();
      return null;
    });
    waitFor(() -> message().contains("Not a valid license"));
  }

  @Test
  public void emptyOrMalformedEmailIsMarkedAndNothingIsSent() throws Exception {
    // Both an empty and a malformed address must be refused by the form itself.
    for (String email : new String[] {"", "dev.example.com"}) {
      onEdt(() -> {
        JRebelLicenseActivationPanel p = licensePanel();
        p.licenseServerRadio.doClick();
        p.licenseServerField.setText(server.getUrl());
        p.emailField.setText(email);
        String before = p.getMessageLabel().getText();
        button("Activate JRebel").doClick();
        assertEquals("Not valid", p.emailField.getToolTipText());
        // The label stays the same and the button stays enabled, which shows no activation was
        // started.
        assertEquals(before, p.getMessageLabel().getText());
        assertTrue(button("Activate JRebel").isEnabled());
        return null;
      });
    }
  }

  @Test
  public void trialTabAnswersAsTheLicensingDecides() throws Exception {
    String code = "bm90IGEgdHJpYWwgY29kZQ==";
    onEdt(() -> {
      dialog.tabbedPanel.setSelectedIndex(1);
      JRebelTrialOfflineActivationPanel p = (JRebelTrialOfflineActivationPanel) dialog.tabbedPanel.getSelectedComponent();
      p.activationCodeArea.setText(code);
      button("Activate").doClick();
      return null;
    });
    // Asks the licensing directly with the same code, and the dialog must show the same HTML.
    String answer = JRebelLicensing.getInstance().activateLicenseToken(code, null).errorMessage.getHtml();
    waitFor(() -> message().contains(answer));
  }

  private static JRebelLicenseActivationPanel licensePanel() {
    // Selects the first tab every time, because another test leaves the second tab selected and
    // JUnit's test order is not fixed here.
    dialog.tabbedPanel.setSelectedIndex(0);
    return (JRebelLicenseActivationPanel) dialog.tabbedPanel.getSelectedComponent();
  }
}
