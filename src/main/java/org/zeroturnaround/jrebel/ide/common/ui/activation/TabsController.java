/*
 * Drives the tabs of the activation dialog by rebuilding the tabbed pane from the current
 * LicensingStatus plus a TrialInfo snapshot. The license tab is always added first and the trial
 * tab, when present, second. New statuses arrive through onLoadLicensingStatus, which rebuilds, or
 * setActivationLicenseStatus, which shows the activation result. Both record the status in the
 * shared LicenseChangeTracker and run UI work through SwingUtils.safeSwingOperation. Whenever the
 * selection changes, the selected panel receives onPanelDisplayed.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class TabsController {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(TabsController.class);

  private static final String HAVE_LICENSE_LABEL = "Team evaluation or commercial license";
  private static final String TRY_JREBEL_LABEL = "Individual trial";

  private final JTabbedPane tabbedPanel;
  /**
   * Written by the public setters and read inside the Swing-thread tasks; volatile makes the
   * latest write visible there.
   */
  private volatile LicensingStatus licensingStatus;
  private final LicenseChangeTracker licenseTracker;
  private final ActivationPanelButtonManager buttonManager;
  private final JRebelActivationDialog.Controller dialogController;
  private final TrialInfo trialInfo;

  public TabsController(@NotNull JTabbedPane tabbedPanel,
                        @NotNull ActivationPanelButtonManager buttonManager,
                        @NotNull JRebelActivationDialog.Controller dialogController,
                        @NotNull LicensingStatus lastLicensingStatus,
                        TrialInfo trialInfo) {
    this.tabbedPanel = tabbedPanel;
    this.buttonManager = buttonManager;
    this.dialogController = dialogController;
    this.licensingStatus = lastLicensingStatus;
    this.trialInfo = trialInfo;

    // Seeded with the opening status; every later status is passed to
    // compareToInitialLicenseStatus.
    this.licenseTracker = new LicenseChangeTracker(this.licensingStatus);

    createPanelsFromState();
    onPanelChanged();

    // Added after the first build, so that build is announced only by the explicit call above.
    // Later rebuilds fire this listener as tabs are removed and added, and onPanelChanged
    // tolerates the empty selection in between.
    tabbedPanel.addChangeListener(e -> onPanelChanged());
  }

  // creates panels based on :
  // * last licensing status ( last license activation )
  // * trial info ( online/offline trial registration available / already used ? )
  private void createPanelsFromState() {
    tabbedPanel.removeAll();

    // Parsed as (!expired && !valid) || evaluation, meaning no usable license yet or any trial
    // status. An expired or valid non-trial license falls to the else branch and gets only the
    // license tab.
    if (!licensingStatus.isExpired() && !licensingStatus.isValid() || licensingStatus.isEvaluation()) {
      // welcome panel / checking activation status / show license
      if (licensingStatus.isValid() && licensingStatus.isEvaluation()) {
        // have a trial license...
        tabbedPanel.addTab(HAVE_LICENSE_LABEL,
            new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));

        tabbedPanel.addTab(TRY_JREBEL_LABEL,
            new JRebelLicenseConfirmationPanel(dialogController, licensingStatus, buttonManager, getLicenseTracker(), event -> switchToTeamEvalPanel()));
      } else {
        // When no valid trial exists but a recorded trial has passed its end date, the trial tab
        // shows a confirmation panel. It is built from a synthetic status with no license and an
        // expiry message, instead of a new trial form.
        if (trialInfo.hasTrialFootPrint() && trialInfo.isTrialExpired()) {
          tabbedPanel.addTab(HAVE_LICENSE_LABEL,
              new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));

          // activate Trial expired...
          tabbedPanel.addTab(TRY_JREBEL_LABEL,
              new JRebelLicenseConfirmationPanel(dialogController, new LicensingStatus(null, new LicensingMessage("Trial License expired.")), buttonManager, getLicenseTracker(), event -> switchToTeamEvalPanel()));

        } else {
          tabbedPanel.addTab(HAVE_LICENSE_LABEL,
              new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));

          tabbedPanel.addTab(TRY_JREBEL_LABEL, createTrialActivationPanel());
        }
      }
    } else {
      tabbedPanel.addTab(HAVE_LICENSE_LABEL,
          new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));
      // create license activation panel
    }

    // Index 0 is the license tab in every branch above.
    setSelectedTabForIndex(0);
  }

  /**
   * Uses the online form when the registration API is available and the offline panel otherwise.
   * The choice follows the snapshot taken when the controller was built.
   */
  private AbstractActivationPanel createTrialActivationPanel() {
    if (trialInfo.isTrialRegistrationAPIAvailable()) {
      return new JRebelTrialOnlineActivationPanel(dialogController, buttonManager);
    } else {
      return new JRebelTrialOfflineActivationPanel(dialogController, buttonManager);
    }
  }

  // select the tab at index
  private void setSelectedTabForIndex(int index) {
    // Clamps the index between 0 and the last tab, so -1 from indexOfTab, or index 1 with a single
    // tab, both select tab 0. It re-enables the target, which undoes the disabling done in
    // showActivationResult.
    int tabToSelect = Math.max(0, Math.min(tabbedPanel.getTabCount() - 1, index));
    tabbedPanel.setEnabledAt(tabToSelect, true);
    tabbedPanel.setSelectedIndex(tabToSelect);
    tabbedPanel.repaint();
  }

  private void switchToTeamEvalPanel() {
    setSelectedTabForIndex(tabbedPanel.indexOfTab(HAVE_LICENSE_LABEL));
    // Called explicitly because selecting the tab that is already selected fires no change event.
    onPanelChanged();
  }

  private AbstractActivationPanel currentActivationPanel() {
    // Every tab added here is an AbstractActivationPanel; null is returned when no tab is
    // selected.
    return (AbstractActivationPanel) tabbedPanel.getSelectedComponent();
  }

  private void onPanelChanged() {
    AbstractActivationPanel panel = currentActivationPanel();
    if (panel == null) {
      return;
    }

    panel.onPanelDisplayed();
  }

  public void showMessage(ActivationPanelMessage message) {
    SwingUtils.safeSwingOperation(() -> currentActivationPanel().showMessage(message));
  }

  public void onLoadLicensingStatus(LicensingStatus newLicensingStatus) {

    // The tracker and the field are both updated before the Swing task is queued, so the rebuild
    // reads the new status.
    licenseTracker.compareToInitialLicenseStatus(newLicensingStatus);
    licensingStatus = newLicensingStatus;

    SwingUtils.safeSwingOperation(() -> {
      createPanelsFromState();
      onPanelChanged();
    });
  }

  public void setActivationLicenseStatus(LicensingStatus newLicensingStatus) {
    licenseTracker.compareToInitialLicenseStatus(newLicensingStatus);
    licensingStatus = newLicensingStatus;
    SwingUtils.safeSwingOperation(this::showActivationResult);
  }

  private void showActivationResult() {
    AbstractActivationPanel currentPanel = currentActivationPanel();

    log.info("showActivationResult {}", licensingStatus);
    // An error containing "status":-4 rebuilds the tabs around a confirmation panel for that
    // status and selects the trial tab. Other errors are only shown on the current panel, without
    // a rebuild.
    if (licensingStatus.hasError()) {
      if (licensingStatus.errorMessage.getText().contains("\"status\":-4")) {
        tabbedPanel.removeAll();

        tabbedPanel.addTab(HAVE_LICENSE_LABEL,
            new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));

        tabbedPanel.addTab(TRY_JREBEL_LABEL,
            new JRebelLicenseConfirmationPanel(dialogController, licensingStatus, buttonManager, getLicenseTracker(), event -> switchToTeamEvalPanel()));

        // Targets the freshly built license panel, which the pane selected when the first tab was
        // added.
        currentActivationPanel().clearMessage();
        setSelectedTabForIndex(1);
      } else {
        ActivationPanelMessage message = new ActivationPanelMessage(licensingStatus);

        currentPanel.showMessage(message);
      }
    } else {
      log.info("updating panel");
      // currentPanel was captured before the rebuild, so this clears the old panel.
      currentPanel.clearMessage();


      boolean isTrial = licensingStatus.isEvaluation();

      log.trace("TabsController.showConfirmationPanel()");
      // Load confirmation panel with current trial and license
      tabbedPanel.removeAll();

      // A trial shows its confirmation on tab 1. A full license shows its confirmation on tab 0,
      // and the trial tab stays disabled until it is selected through setSelectedTabForIndex.
      if (isTrial) {
        // we are showing the trial pane
        tabbedPanel.addTab(HAVE_LICENSE_LABEL,
            new JRebelLicenseActivationPanel(dialogController, licensingStatus, buttonManager));

        tabbedPanel.addTab(TRY_JREBEL_LABEL,
            new JRebelLicenseConfirmationPanel(dialogController, licensingStatus, buttonManager, getLicenseTracker(), event -> switchToTeamEvalPanel()));

        setSelectedTabForIndex(1);
      } else {
        tabbedPanel.addTab(HAVE_LICENSE_LABEL,
            new JRebelLicenseConfirmationPanel(dialogController, licensingStatus, buttonManager, getLicenseTracker(), event -> switchToTeamEvalPanel()));

        tabbedPanel.addTab(TRY_JREBEL_LABEL, createTrialActivationPanel());
        tabbedPanel.setEnabledAt(1, false);

        setSelectedTabForIndex(0);
      }

      // Only the success path makes this explicit call.
      onPanelChanged();
    }
  }

  public LicenseChangeTracker getLicenseTracker() {
    return licenseTracker;
  }
}
