/*
 * Controller behind the standalone activation dialog. show creates an owner frame: none on Mac,
 * elsewhere an invisible off-screen frame. The constructor then builds a modal
 * JRebelActivationDialog wired to this controller, and showDialog blocks until that dialog closes
 * before disposing the frame. The dialog calls back into the controller methods here. Activation
 * and trial requests run their licensing call on a separate Task thread and pass the resulting
 * status back to the dialog, while the close and cancel actions dispose the dialog. getInitialData
 * prefills the license panel from the JRebel configuration and the stored preferences.
 */
package com.talnolio.config.gui.activation;

import java.awt.Dialog;
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelButton;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LicenseChangeTracker;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;
import org.zeroturnaround.jrebel.ide.common.utils.ObjectUtils;
import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

/**
 * The JRebel dialogs controller for standalone.
 *
 */
public class ActivationDialog implements JRebelActivationDialog.Controller {

  // outside Mac OS an off-screen dummy frame is shown as the dialog owner

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ActivationDialog.class);
  private final JRebelActivationDialog activationDialog;
  private final JRebelClient jrebelClient;
  /**
   * Shared by show and showDialog; null means no owner frame was created (Mac).
   */
  private static JFrame theFrame;

  /**
   * Shows the activation dialog.
   *
   * @param licensingEngine
   */
  public static void show(JRebelClient licensingEngine) {
    if (isMac()) {
      theFrame = null;
    } else {
      theFrame = new JFrame("Activate JRebel");
      // Placed at -1000,-1000 with zero size so the frame can own the dialog without being seen.
      theFrame.setBounds(-1000, -1000, 0, 0);
      // Closing this frame ends the JVM.
      theFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      theFrame.setUndecorated(true);
      try {
        // If the resource is missing, the stream is null and ImageIO.read throws; the error is
        // logged and the frame is shown without an icon.
        theFrame.setIconImage(ImageIO.read(ActivationDialog.class.getClassLoader().getResourceAsStream("icon.png")));
      } catch (Exception ex) {
        log.error(ex);
      }
      theFrame.setVisible(true);
    }
    ActivationDialog dlg = new ActivationDialog(theFrame, licensingEngine);
    dlg.showDialog();
  }

  private void showDialog() {
    try {
      // Returns only once the modal dialog is closed; the finally block disposes the dummy frame
      // even if showing fails.
      activationDialog.showDialog(); // blocking
    } finally {
      // dispose dummy frame
      if (theFrame != null) {
        theFrame.dispose();
      }
    }
  }

  /**
   * Mac is detected by whether the Apple application class can be loaded, so no direct reference
   * to it is needed on other platforms.
   */
  private static boolean isMac() {
    try {
      Class.forName("com.apple.eawt.Application");
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Uses reflection to set the Dock icon; any failure, including the class being absent, is
   * silently ignored.
   */
  private static void setMacIcon(Image icon) {
    try {
      Class<?> clazz = Class.forName("com.apple.eawt.Application");
      Object app = clazz.getMethod("getApplication").invoke(null);
      app.getClass().getMethod("setDockIconImage", Image.class).invoke(app, icon);
    } catch (Exception ignore) {
    }
  }

  private ActivationDialog(JFrame frame, JRebelClient licensing) {
    jrebelClient = licensing;
    Watcher.init();
    LicensingStatus licensingStatus = Watcher.getLastLicensingStatus();

    // A cached status is kept only when the preferred license is a license server or MyJRebel;
    // otherwise a fresh status is requested.
    boolean isGetLicensingStatusSometimesSuperSlow = LicenseUtils.isPreferredLicenseServer() || LicenseUtils.isPreferredMyJRebel();

    // With preferred license server and a cached status, the fresh lookup is skipped; with no
    // cached status, it is always done.
    if (licensingStatus == null || !isGetLicensingStatusSometimesSuperSlow) {
      licensingStatus = licensing.getLicensing2().getLicensingStatus();
    }

    activationDialog = new JRebelActivationDialog(frame, this);
    activationDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    activationDialog.setAlwaysOnTop(false);
    if (frame != null) {
      // Whenever the hidden owner frame gains focus, the dialog is raised so the frame never
      // covers it.
      frame.addFocusListener(new FocusListener() {

        public void focusGained(FocusEvent e) {
          activationDialog.toFront();
        }

        public void focusLost(FocusEvent e) {
        }
      });
    }
    try {
      Image image = ImageIO.read(ActivationDialog.class.getClassLoader().getResourceAsStream("icon.png"));
      activationDialog.setIconImage(image);
      setMacIcon(image);
    } catch (Exception ex) {
      log.error(ex);
    }
  }

  /**
   * Disposing the dialog releases the blocked showDialog call, which then disposes the owner
   * frame.
   */
  private void close() {
    activationDialog.dispose();
  }

  @Override
  public void onCloseClick() {
    close();
  }

  @Override
  public void configureCloseButtonForValidLicense(ActivationPanelButton closeButton, LicenseChangeTracker licenseChangeTracker) {
    // The close button always just closes, whatever the license change tracker holds.
    closeButton.configure(ActivationPanelButton.Content.CLOSE, e -> close());
  }

  /* This class glues everything together: it acts as IDE plugin for the activation classes.
  * It performs all activation/trial-registration steps, delegated by UI component that has Controller interface
  * given to itself (this).
  */
  
  @Override
  public boolean isTrialRegistrationAvailable() {
    return jrebelClient.getLicensing2().isTrialRegistrationAvailable();
  }

  @Override
  public void onButtonStartTrial_async(final JRebelTrialOnlineActivationPanel source, final TrialRegistrationFormData formData) {
    log.info("onButtonStartTrial_async: " + formData);
    // Kept so the anonymous runnable can reach this controller's fields.
    final ActivationDialog theDialog = this;
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        // Runs on the Task thread, so setLicensingStatus is called off the Swing event thread.
        theDialog.activationDialog.setLicensingStatus(theDialog.jrebelClient.getLicensing2().registerTrial(formData));
      }
    };

    (new Task("JRStartTrialThread", runnable)).start();
  }

  @Override
  public void onUserOpensLicenseAgreement(JRebelTrialOnlineActivationPanel source, String defaultLink) {
    log.info("onUserOpensLicenseAgreement: " + defaultLink);
    SystemUtils.silentBrowseLink(defaultLink);
  }

  /*
   * Controller implementation for trial panel.
   */
  @Override
  public void onButtonActivate(JRebelTrialOfflineActivationPanel panel, final String text) {
    log.info("onButtonActivate: " + text);
    final ActivationDialog theDialog = this;
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        // The offline text is activated as a license token with no email, the same call used for a
        // pasted activation code.
        theDialog.activationDialog.setLicensingStatus(theDialog.jrebelClient.getLicensing2().activateLicenseToken(text, null));
      }
    };
    (new Task("JRActivationThread", runnable)).start();
  }

  @Override
  public void onButtonCancel(JRebelLicenseActivationPanel panel) {
    log.info("onButtonCancel()");
    close();
  }

  @Override
  public void onButtonActivate_async(final JRebelLicenseActivationPanel panel, final JRebelLicenseActivationPanel.Data data) {
    log.info("onButtonActivate_async: " + data);
    final ActivationDialog theDialog = this;

    Runnable runnable = new Runnable() {

      @Override
      public void run() {

        try {
          LicensingStatus result = null;

          // Each mode is mapped to its own activation helper; all three return a LicensingStatus
          // for the dialog.
          switch (data.getMode()) {
            case ACTIVATION_CODE:
              result = theDialog.activateForPasted(data);
              break;
            case LICENSE_FILE:
              result = theDialog.activateForFile(data);
              break;
            case LICENSE_SERVER:
              result = theDialog.activateForLicenseServer(data);
              break;
            default:
              // An Error is not caught by the catch below and so escapes run.
              throw new Error("unsupported mode returned");
          }

          theDialog.activationDialog.setLicensingStatus(result);

        } catch (Exception ex) {
          // Exceptions from any mode are shown on the panel; a null message falls back to a
          // generic text.
          panel.showMessage(new ActivationPanelMessage(ObjectUtils.notNullable(ex.getMessage(), "Unexpected error during activation"), ActivationPanelMessage.Type.ERROR));
        }

      }

      @Override
      public String toString() {
        return "JRebel License activation";
      }
    };

    (new Task("JRActivatuonAsyncThread", runnable)).start();
  }

  @Override
  public JRebelLicenseActivationPanel.Data getInitialData() {
    JRebelConfiguration config = JRebelConfiguration.getDefault();
    // The configuration is initialised only when a client exists; otherwise its values are read as
    // they are.
    if (jrebelClient != null) {
      config.init();
    }

    String activationCode = getActivationCode();
    File licenseFile = config.licenseFile().getValueOrDefault();
    String licenseUrl = config.licenseServerUrl().getValueOrDefault();
    String licenseEmail = config.licenseServerEmail().getValueOrDefault();
    Integer modenum = config.preferredLicense().getValueOrDefault();
    JRebelLicenseActivationPanel.Mode mode;

    // Mapping: preferred 0 gives LICENSE_FILE, 1 gives LICENSE_SERVER, and null or any other
    // value, e.g. 2, gives ACTIVATION_CODE.
    if (modenum == null) {
      mode = JRebelLicenseActivationPanel.Mode.ACTIVATION_CODE;
    } else {
      switch (modenum) {
        case 0:
          mode = JRebelLicenseActivationPanel.Mode.LICENSE_FILE;
          break;
        case 1:
          mode = JRebelLicenseActivationPanel.Mode.LICENSE_SERVER;
          break;
        default:
          mode = JRebelLicenseActivationPanel.Mode.ACTIVATION_CODE;
          break;
      }
    }

    return new JRebelLicenseActivationPanel.Data(mode, activationCode, licenseFile, licenseUrl, licenseEmail, false);
  }

  public String getActivationCode() {
    // Reads the stored token bytes and returns them Base64-encoded, or an empty string if none are
    // stored.
    byte[] authToken = PreferencesWrapper.getInstance().getPrefs().getBytes("jr_authentication_token");
    return authToken == null ? "" : Base64.encodeBase64String(authToken);
  }

  private LicensingStatus activateForFile(JRebelLicenseActivationPanel.Data data) throws Exception {
    return jrebelClient.getLicensing2().activateLicenseFile(data.getLicenseFile());
  }

  private LicensingStatus activateForPasted(JRebelLicenseActivationPanel.Data data) throws Exception {
    return jrebelClient.getLicensing2().activateLicenseToken(data.getActivationCodeText(), null);
  }

  private LicensingStatus activateForLicenseServer(JRebelLicenseActivationPanel.Data data) throws Exception {
    // For a license server, the server address is passed as the token and the email as the second
    // argument.
    return jrebelClient.getLicensing2().activateLicenseToken(data.getLicenseServerAddress(), data.getEmail());
  }

  @Override
  public IDEContextType getIDEContext() {
    return IDEContextType.STANDALONE;
  }

  @Override
  public void onJRebelConfigurationButtonClick() {
    // no JRebel Configuration Button in standalone mode
  }

}
