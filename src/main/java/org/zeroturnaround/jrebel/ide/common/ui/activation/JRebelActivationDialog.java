/*
 * Builds the modal JRebel activation dialog: a tabbed pane of activation panels managed by a
 * TabsController, with a right-aligned button row below it. The constructor reads the last
 * licensing status from Watcher and passes it to the TabsController, along with the tab pane, a
 * shared button manager, the caller's controller and trial info. If that status is still loading,
 * a one-shot Watcher listener later gives the real status to the same TabsController.
 * setLicensingStatus lets callers push a status directly, and showDialog displays the dialog.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.JRAbstractDialog;

public class JRebelActivationDialog extends JRAbstractDialog {

  private final TabsController tabsController;

  public interface Controller extends
    JRebelTrialOnlineActivationPanel.Controller,
    JRebelTrialOfflineActivationPanel.Controller,
    JRebelLicenseActivationPanel.Controller {

    void onCloseClick();

    void configureCloseButtonForValidLicense(ActivationPanelButton closeButton,
      LicenseChangeTracker licenseChangeTracker);
  }

  private static final String TITLE_LABEL = "Activate JRebel";
  private static final long serialVersionUID = 8540167344407453921L;
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelActivationDialog.class);

  public JRebelActivationDialog(Frame parent, @NotNull Controller controller) {
    super(parent);
    // Must run first: it creates tabbedPanel, which the TabsController below is given.
    initComponents();
    setResizable(false);

    ActivationPanelButtonManager buttonManager = new ActivationPanelButtonManager();
    LicensingStatus licenseStatus = Watcher.getLastLicensingStatus();
    tabsController = new TabsController(tabbedPanel,
        buttonManager,
        controller,
        licenseStatus,
        LiveTrialInfo.createTrialInfo());

    tabbedPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
    add(tabbedPanel);
    setTitle(TITLE_LABEL);
    add(createButtonPanel(buttonManager), BorderLayout.SOUTH);
    // The one-shot listener is registered only for a loading status; any other status read above
    // is the one the tabs start with.
    if (licenseStatus.isLoading()) {
      Watcher.listenForRealLicenseStatusOnce(tabsController::onLoadLicensingStatus);
    }
  }

  public void showDialog() {
    pack();
    setLocationRelativeTo(null);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        super.windowClosed(e);
      }
    });

    // The dialog is application-modal, so this call blocks until the dialog is hidden or disposed.
    setVisible(true);
  }

  public void setLicensingStatus(LicensingStatus licensingStatus) {
    tabsController.setActivationLicenseStatus(licensingStatus);
  }

  private static JPanel createButtonPanel(ActivationPanelButtonManager buttonManager) {
    // Right alignment plus add order puts secondary leftmost, then close, then primary at the far
    // right.
    FlowLayout layout = new FlowLayout();
    layout.setAlignment(FlowLayout.RIGHT);
    JPanel buttonPanel = new JPanel(layout);
    buttonPanel.add(buttonManager.secondaryButton);
    buttonPanel.add(buttonManager.closeButton);
    buttonPanel.add(buttonManager.primaryButton);

    return buttonPanel;
  }

  @Override
  public void onESCKeyPressing(ActionEvent e) {
    // Hides without disposing, unlike the window close button, which disposes the dialog as set in
    // initComponents.
    setVisible(false);
  }

  protected JTabbedPane tabbedPanel;

  private void initComponents() {
    tabbedPanel = new JTabbedPane();
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    setResizable(false);
    getContentPane().add(tabbedPanel, BorderLayout.CENTER);

    pack();
  }

}
