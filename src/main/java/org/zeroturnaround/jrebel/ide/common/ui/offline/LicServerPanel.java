/*
 * Builds a Swing panel that lets the user switch the licence between an online seat and an offline
 * seat, pick how many days an offline seat lasts, and toggle automatic renewal of that seat. The
 * constructor creates and lays out every component, fills the spinner from the stored duration,
 * and wires the main button according to whether the current licence is an offline lease. Going
 * offline or renewing reads the spinner, saves the chosen duration to the default configuration,
 * and then asks the licensing singleton to go offline for that many days. Failures are logged and
 * shown in an error dialog, with the text taken from the deepest exception in the cause chain that
 * carries an error text.
 */
package org.zeroturnaround.jrebel.ide.common.ui.offline;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanel;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanelController;
import org.zeroturnaround.jrebel.ide.common.utils.AutoRenewOfflineSeatScheduler;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class LicServerPanel extends JPanel {

  private static final long serialVersionUID = 1L;
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseDataPanel.class);

  /**
   * Inclusive bounds, in days, for the spinner model and for clamping the stored duration.
   */
  public static final int MINIMUM = 1;
  public static final int MAXIMUM = 15;

  private static final String MESSAGE_GO_ONLINE = "Work online";
  private static final String MESSAGE_GO_OFFLINE = "Work offline";

  /**
   * Never dereferenced here; it only acts as a switch, since both online and offline actions do
   * nothing when it is null.
   */
  private final LicenseDataPanelController controller;

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton buttonRenewOfflineSeat;
  private JButton buttonWorkOnlineOffline;
  private Box.Filler fillerBetweenButtonAndSpinner;
  private JLabel labelDays;
  private JLabel labelTitle;
  private JSpinner spinnerOfflineSeatDuration;
  private JPanel panelOfflineSeatDurationChoice;
  private JHyperLabel hyperLabelMoreInfoOnOfflineSeats;
  private JCheckBox autoRenewCheckbox;
  // End of variables declaration//GEN-END:variables

  /**
   * Creates new form LicServerPanel
   */
  public LicServerPanel(LicenseDataPanelController controller, LicensingStatus status) {
    this.controller = controller;

    // Every component field is created inside this Runnable, so no other method can use them until
    // it has run.
    SwingUtils.safeSwingOperationBlocking(new Runnable() {

      @Override
      public void run() {
        initComponents();
        // Must follow initComponents because it replaces the model of the spinner created there.
        initSpinnerModel();

        // With an offline lease the button offers to go back online and the renew button stays
        // visible; otherwise the button offers to go offline and renew is hidden. This overrides
        // the default label set in initComponents.
        if (status.license.isOfflineLease()) {
          buttonWorkOnlineOffline.setText(MESSAGE_GO_ONLINE);
          buttonWorkOnlineOffline.addActionListener(e -> processGoOnlineAction());

        }
        else {
          buttonWorkOnlineOffline.setText(MESSAGE_GO_OFFLINE);
          buttonWorkOnlineOffline.addActionListener(e -> processGoOfflineAction());
          buttonRenewOfflineSeat.setVisible(false);
        }

        // Attached in both branches, but it can only be clicked while the lease is offline,
        // because the button is hidden otherwise.
        buttonRenewOfflineSeat.addActionListener(e -> processRenewOfflineSeat());

        hyperLabelMoreInfoOnOfflineSeats.setLink(
            "https://manuals.jrebel.com/license-server/configuration/client-configuration.html#offline-seats");

        // Shows the stored auto-renew flag; toggling the box writes it straight back through
        // autoRenewCheckboxActionPerformed.
        autoRenewCheckbox.setSelected(AutoRenewOfflineSeatScheduler.isLSAutorenewOffline());

      }
    });
  }

  /**
   * Renewing is the same request as going offline, made again with the duration currently in the
   * spinner.
   */
  private void processRenewOfflineSeat() {
    processGoOfflineAction();
  }

  /**
   * Does not change the button text or visibility; any exception is logged and reported through
   * showErrorDialog.
   */
  private void processGoOnlineAction() {
    if (controller != null) {
      try {
        JRebelLicensing.getInstance().goOnline();
      }
      catch (Exception ex) {
        log.error("Exception during 'go online' action", ex);
        showErrorDialog("Error", ex);
      }
    }
  }

  private void processGoOfflineAction() {
    if (controller != null) {
      try {
        // The duration is saved to configuration before goOffline runs, so the new value persists
        // even if the request then throws.
        JRebelLicensing.getInstance().goOffline(getAndSaveOfflineSeatDuration());
      }
      catch (Exception ex) {
        log.error("Exception during 'go offline' action", ex);
        showErrorDialog("Error", ex);
      }
    }
  }

  /**
   * The dialog is raised through safeSwingOperation, and the message goes through
   * decodeStringToStringOrJLabel before it is shown.
   */
  private void showErrorDialog(String title, Exception ex) {
    SwingUtils.safeSwingOperation(() -> JOptionPane.showMessageDialog(this,
        SwingUtils.decodeStringToStringOrJLabel(extractMessage(ex)), title, JOptionPane.ERROR_MESSAGE));
  }

  /**
   * Walks the cause chain recursively and returns the first non-empty ActivationException error
   * text it finds.
   */
  private String extractMessage(Throwable ex) {
    String text = null;
    if (ex instanceof Licensing.ActivationException) {
      text = ((Licensing.ActivationException) ex).getErrorText();
    }

    // For example, a RuntimeException that wraps an ActivationException with text "Seat limit
    // reached" yields that text. If no link has text, the result is "Unexpected error: " plus the
    // class name of the innermost throwable.
    if (text == null || text.isEmpty()) {
      if (ex.getCause() == null) {
        text = "Unexpected error: " + ex.getClass().getName();
      }
      else {
        text = extractMessage(ex.getCause());
      }
    }

    return text;
  }

  private int getAndSaveOfflineSeatDuration() {
    // The cast holds because initSpinnerModel builds the model from int values, so the spinner
    // returns Integer objects.
    final int days = (int) spinnerOfflineSeatDuration.getModel().getValue();
    final JRebelConfiguration config = JRebelConfiguration.getDefault();
    config.offlineLeaseDuration().setValue(days);
    config.save();
    return days;
  }

  private void initSpinnerModel() {
    final int spinValue = getDefaultOfflineLeaseDurationValue();
    spinnerOfflineSeatDuration.setModel(new SpinnerNumberModel(spinValue, MINIMUM, MAXIMUM, 1));
  }

  /**
   * Reads the configured offline seat duration, clamped to the range MINIMUM..MAXIMUM.
   *
   * @return offline seat duration in days
   */
  private int getDefaultOfflineLeaseDurationValue() {

    int spinValue = JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault();
    // A stored 0 becomes 1, 20 becomes 15, and 7 stays 7, so the SpinnerNumberModel never gets an
    // initial value outside its bounds.
    spinValue = Math.min(Math.max(spinValue, MINIMUM), MAXIMUM); // Keep value between min and max

    return spinValue;
  }

  /**
   * Row 0 holds the online/offline button, the renew button, a stretching filler and the duration
   * sub-panel in columns 0 to 3. Row 1 holds the info link across columns 0 to 2 and the
   * auto-renew checkbox in column 3.
   */
  private void initComponents() {

    this.buttonWorkOnlineOffline = new javax.swing.JButton();
    this.buttonRenewOfflineSeat = new javax.swing.JButton();
    // Has zero minimum and preferred size but can grow to 32767 pixels wide, so it soaks up extra
    // width between the buttons and the duration controls.
    this.fillerBetweenButtonAndSpinner = new javax.swing.Box.Filler(
        new java.awt.Dimension(0, 0),
        new java.awt.Dimension(0, 0),
        new java.awt.Dimension(32767, 0));
    this.panelOfflineSeatDurationChoice = new javax.swing.JPanel();
    this.labelTitle = new javax.swing.JLabel();
    this.spinnerOfflineSeatDuration = new javax.swing.JSpinner();
    this.labelDays = new javax.swing.JLabel();
    this.hyperLabelMoreInfoOnOfflineSeats = new JHyperLabel("More info on offline seats",
        "https://manuals.jrebel.com/license-server/configuration/client-configuration.html#offline-seats");
    this.autoRenewCheckbox = new javax.swing.JCheckBox();

    this.setLayout(new java.awt.GridBagLayout());

    this.buttonWorkOnlineOffline.setText(MESSAGE_GO_OFFLINE);
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 0, 0, 16);
    this.add(this.buttonWorkOnlineOffline, gridBagConstraints);

    this.buttonRenewOfflineSeat.setText("Renew offline seat");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    this.add(this.buttonRenewOfflineSeat, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    // This weight is far larger than any other in the row, so nearly all spare horizontal space
    // goes to the filler.
    gridBagConstraints.weightx = 1000.0;
    this.add(this.fillerBetweenButtonAndSpinner, gridBagConstraints);

    this.panelOfflineSeatDurationChoice.setLayout(new java.awt.GridBagLayout());

    this.labelTitle.setText("Offline seat duration ");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets = new Insets(0, 32, 0, 8);
    this.panelOfflineSeatDurationChoice.add(this.labelTitle, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    // Widens the spinner by 32 pixels beyond its preferred size, and its weight lets it take any
    // spare width inside the sub-panel.
    gridBagConstraints.ipadx = 32;
    gridBagConstraints.weightx = 100.0;
    this.panelOfflineSeatDurationChoice.add(this.spinnerOfflineSeatDuration, gridBagConstraints);

    this.labelDays.setText("days");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets = new Insets(0, 8, 0, 8);
    this.panelOfflineSeatDurationChoice.add(this.labelDays, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    this.add(this.panelOfflineSeatDurationChoice, gridBagConstraints);

    this.hyperLabelMoreInfoOnOfflineSeats.setHorizontalTextPosition(SwingConstants.LEFT);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    // Spans the columns of both buttons and the filler, so the checkbox in column 3 lines up under
    // the duration controls.
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.insets = new Insets(8, 0, 0, 0);
    this.add(this.hyperLabelMoreInfoOnOfflineSeats, gridBagConstraints);

    this.autoRenewCheckbox.setText("Autorenew offline seat");
    this.autoRenewCheckbox.setHorizontalAlignment(SwingConstants.TRAILING);
    this.autoRenewCheckbox.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        autoRenewCheckboxActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.insets = new Insets(8, 0, 0, 4);
    this.add(this.autoRenewCheckbox, gridBagConstraints);
  }

  private void autoRenewCheckboxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_autoRenewCheckboxActionPerformed
    // Saves the flag on every click, with no confirm step.
    AutoRenewOfflineSeatScheduler.setLSAutorenewOffline(autoRenewCheckbox.isSelected());
  }//GEN-LAST:event_autoRenewCheckboxActionPerformed

}
