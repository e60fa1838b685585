/*
 * Builds the body of a dialog that asks how long a build plus redeploy takes, using a slider in
 * seconds and a label that describes the current choice. Subclasses supply the Insets and
 * Dimension objects used for spacing and sizing. createCenterPanel must run before okAction's
 * Runnable is used, because that Runnable reads the slider created there and writes its seconds to
 * the average redeploy time setting.
 */
package org.zeroturnaround.jrebel.ide.common.ui.timesaved;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.common.options.TurnaroundTimeSliderOption;
import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public abstract class TimeSavedDialogFactory {

  private JLabel savedTimeLabel;
  private TimeSavedSlider timeSavedSlider;

  public JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 10));

    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.weightx = 0;

    String message = HtmlUtils.html("<b>How long does your build + redeploy take without JRebel?</b>");
    JLabel label = new JLabel(message);
    c.gridy = 0;
    c.insets = createInsets(10, 10, 0, 0);
    panel.add(label, c);

    // The slider reports seconds to updateSavedTimeLabel on every value change.
    timeSavedSlider = new TimeSavedSlider(this::updateSavedTimeLabel);
    Dimension preferredSize = timeSavedSlider.getPreferredSize();
    // Sets a minimum preferred width of 500, so a slider that prefers 320 pixels is widened to 500
    // while one that prefers 640 keeps 640.
    Dimension updatedPreferredSize = createDimension(Math.max(500, preferredSize.width), preferredSize.height);
    timeSavedSlider.setPreferredSize(updatedPreferredSize);
    c.gridy = 1;
    c.weightx = 1000;
    c.insets = createInsets(30, 0, 0, 0);
    panel.add(timeSavedSlider, c);

    savedTimeLabel = new JLabel("");
    c.gridy = 2;
    c.weightx = 0;
    c.insets = createInsets(20, 10, 30, 0);
    panel.add(savedTimeLabel, c);

    // Runs after savedTimeLabel exists, because setSeconds can fire the listener that writes to
    // it. The stored value must be a non-null Integer to unbox into setSeconds.
    Integer seconds = (Integer) JRebelConfiguration.getDefault().avgRedeployTime().getValue();
    timeSavedSlider.setSeconds(seconds);

    return panel;
  }

  private void updateSavedTimeLabel(int seconds) {
    String message = String.format("Build and redeploy time %s.", HtmlUtils.fat(TurnaroundTimeSliderOption.asText(seconds)));
    savedTimeLabel.setText(HtmlUtils.html(message));
  }

  /**
   * Hooks through which subclasses create the spacing and size objects used by createCenterPanel.
   */
  public abstract Insets createInsets(int top, int left, int bottom, int right);

  public abstract Dimension createDimension(int width, int height);

  public Runnable okAction() {
    // Reads the slider only when the Runnable runs, so it stores whatever position the user left.
    return () -> JRebelConfiguration.getDefault().avgRedeployTime().setValue(timeSavedSlider.getSeconds());
  }
}
