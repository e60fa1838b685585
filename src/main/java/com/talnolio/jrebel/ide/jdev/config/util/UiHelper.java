/*
 * Shows timed notification balloons in the JDeveloper status bar, unless notifications are turned
 * off in the client settings. Each call adds a new icon label at the front of the status bar
 * toolbar and anchors a balloon with a bold header and wrapped text to it. The icon is removed
 * either by the balloon's action or by a background thread that waits out the balloon's lifetime.
 */
package com.talnolio.jrebel.ide.jdev.config.util;

import com.talnolio.jrebel.ide.jdev.util.MsgProvider;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import oracle.bali.ewt.text.MultiLineLabel;
import oracle.bali.ewt.text.WordWrapper;
import oracle.ide.Ide;
import oracle.javatools.ui.balloon.Balloon;
import oracle.javatools.ui.balloon.BalloonConstraint;
import oracle.javatools.ui.balloon.BalloonManager;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class UiHelper {

  /**
   * 25,000 ms, i.e. 25 seconds; used both as the balloon's display time and as the icon removal
   * delay, so the icon leaves when the balloon expires.
   */
  private static final int BALLOON_LIFE_TIME = 25 * 1000;

  public static void showBalloon(String headerKey, String msg) {
    showBalloon(headerKey, msg, null);
  }

  public static void showBalloon(String headerKey, String msg, Icon icon) {

    if(!JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled()) {
      return;
    }

    // The balloon is anchored to this freshly added label; with a null icon the label is empty but
    // still added.
    JComponent statusTrayIcon = installStatusBarIcon(icon);
    Balloon balloon = createBalloon(headerKey, msg, icon);

    balloon.addActionListener(createBalloonAction(statusTrayIcon));

    BalloonManager btm = BalloonManager.forTarget(statusTrayIcon);
    btm.show(balloon, BALLOON_LIFE_TIME);

    new StatusTrayIconRemovingThread(statusTrayIcon).start();
  }

  private static Balloon createBalloon(String headerKey, String msg, Icon icon) {

    // headerKey is a message key resolved through MsgProvider, while msg is shown as given.
    JLabel headerLabel = new JLabel(MsgProvider.getMsg(headerKey));
    headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));

    if (icon != null) {
      headerLabel.setIcon(icon);
    }

    Component text = createMultiLineLabel(msg);
    Balloon balloon = new Balloon();

    balloon.add(headerLabel, BalloonConstraint.HEADER);
    balloon.add(text, BalloonConstraint.TEXT);

    return balloon;
  }

  private static Action createBalloonAction(JComponent statusTrayIcon) {
    return new BallonAction(statusTrayIcon);
  }

  private static JComponent installStatusBarIcon(Icon icon) {
    JLabel statusTrayIcon = new JLabel();
    statusTrayIcon.setIcon(icon);

    ideStatusTray().add(statusTrayIcon, 0);
    ideStatusTray().revalidate();

    return statusTrayIcon;
  }

  private static Component createMultiLineLabel(String message) {
    MultiLineLabel multiLineLabel = new MultiLineLabel();
    multiLineLabel.setTextWrapper(WordWrapper.getTextWrapper());
    // Wraps the text at word boundaries to a preferred width of 40 columns.
    multiLineLabel.setPreferredColumns(40);
    multiLineLabel.setText(message);
    return multiLineLabel;
  }

  static JComponent ideStatusTray() {
    return Ide.getStatusBar().getToolbar();
  }

  static class StatusTrayIconRemovingThread extends Thread {
    private JComponent icon;

    StatusTrayIconRemovingThread(JComponent iconToRemove) {
      icon = iconToRemove;
    }

    public void run() {
      try {
        Thread.sleep(BALLOON_LIFE_TIME);
      } catch (InterruptedException e) {
        // Restores the interrupt flag; the icon is then removed early rather than left behind.
        Thread.currentThread().interrupt();
      }
      // Runs whether or not the balloon action already removed the icon; removing a component that
      // is no longer a child leaves the container unchanged.
      ideStatusTray().remove(icon);
    }
  }

  static class BallonAction extends AbstractAction {

    private static final long serialVersionUID = 1L;
    private JComponent statusTrayIcon;

    BallonAction(JComponent statusTrayIcon) {
      this.statusTrayIcon = statusTrayIcon;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (statusTrayIcon != null) {
        ideStatusTray().remove(statusTrayIcon);
        ideStatusTray().revalidate();
      }

    }
  }

}
