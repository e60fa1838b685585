package org.zeroturnaround.jrebel.ide.common.ui.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.talnolio.config.gui.activation.ActivationDialog;
import com.talnolio.config.gui.activation.JRebelClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

import stubs.licenseserver.LicenseServerStandIn;

/**
 * The Activation Wizard's dialog as {@code Config} opens it on the agent-jar stand-in, driven through its components.
 * Needs a display (CI runs the tests under xvfb-run); skipped when headless.
 */
public class ActivationWizardTest {
  @ClassRule
  public static final TemporaryFolder tmp = new TemporaryFolder();
  private static final File AGENT_JAR = new File("../stubs/target/oracle-home/jdeveloper/jdev/extensions/com.talnolio.jrebel/jrebel/jrebel.jar");
  private static LicenseServerStandIn server;
  private static JRebelActivationDialog dialog;

  @BeforeClass
  public static void openWizard() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    System.setProperty("rebel.base", tmp.newFolder("jrebel").getAbsolutePath());
    server = LicenseServerStandIn.start(0);
    SwingUtilities.invokeLater(() -> ActivationDialog.show(new JRebelClient(AGENT_JAR)));
    waitFor(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JRebelActivationDialog && window.isShowing()) {
          dialog = (JRebelActivationDialog) window;
        }
      }
      return dialog != null && !Watcher.getLastLicensingStatus().isLoading();
    });
    onEdt(() -> null); // the tabs rebuilt for the loaded status
  }

  @AfterClass
  public static void closeWizard() throws Exception {
    if (dialog != null) {
      onEdt(() -> {
        licensePanel();
        button("Close").doClick();
        return null;
      });
      assertFalse(dialog.isDisplayable());
    }
    if (server != null) {
      server.stop();
    }
  }

  @Test
  public void wizardShowsTheLicenseFormAndTheTrialTheLicensingOffers() throws Exception {
    assertTrue(dialog.isShowing());
    assertEquals("Team evaluation or commercial license", dialog.tabbedPanel.getTitleAt(0));
    assertEquals(JRebelLicensing.getInstance().isTrialRegistrationAvailable(),
        dialog.tabbedPanel.getComponentAt(1) instanceof JRebelTrialOnlineActivationPanel);
  }

  @Test
  public void licenseServerRefusalIsShownInTheDialog() throws Exception {
    onEdt(() -> {
      JRebelLicenseActivationPanel p = licensePanel();
      p.licenseServerRadio.doClick();
      p.licenseServerField.setText(server.getUrl());
      p.emailField.setText("dev@example.com");
      button("Activate JRebel").doClick();
      return null;
    });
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
    for (String email : new String[] {"", "dev.example.com"}) {
      onEdt(() -> {
        JRebelLicenseActivationPanel p = licensePanel();
        p.licenseServerRadio.doClick();
        p.licenseServerField.setText(server.getUrl());
        p.emailField.setText(email);
        String before = p.getMessageLabel().getText();
        button("Activate JRebel").doClick();
        assertEquals("Not valid", p.emailField.getToolTipText());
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
    String answer = JRebelLicensing.getInstance().activateLicenseToken(code, null).errorMessage.getHtml();
    waitFor(() -> message().contains(answer));
  }

  private static String message() {
    return ((AbstractActivationPanel) dialog.tabbedPanel.getSelectedComponent()).getMessageLabel().getText();
  }

  private static JRebelLicenseActivationPanel licensePanel() {
    dialog.tabbedPanel.setSelectedIndex(0);
    return (JRebelLicenseActivationPanel) dialog.tabbedPanel.getSelectedComponent();
  }

  private static ActivationPanelButton button(String text) {
    ActivationPanelButton button = find(dialog.getContentPane(), text);
    assertNotNull(text, button);
    return button;
  }

  private static ActivationPanelButton find(Container container, String text) {
    for (Component c : container.getComponents()) {
      if (c instanceof ActivationPanelButton && c.isVisible() && text.equals(((ActivationPanelButton) c).getText())) {
        return (ActivationPanelButton) c;
      }
      ActivationPanelButton found = c instanceof Container ? find((Container) c, text) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static <T> T onEdt(Callable<T> action) throws Exception {
    AtomicReference<T> result = new AtomicReference<T>();
    AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(action.call());
      } catch (Throwable t) {
        failure.set(t);
      }
    });
    if (failure.get() instanceof Exception) {
      throw (Exception) failure.get();
    } else if (failure.get() != null) {
      throw (Error) failure.get();
    }
    return result.get();
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!onEdt(condition)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }
}
