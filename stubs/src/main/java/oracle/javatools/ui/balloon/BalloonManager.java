// Stand-in for JDeveloper's API (oracle.javatools.ui.balloon.BalloonManager): shows balloons over a component.
// Here a balloon is written to the IDE log, and, with a display, shown in a small window for its lifetime.
package oracle.javatools.ui.balloon;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import oracle.ide.Ide;
import oracle.ide.log.LogManager;

public final class BalloonManager {

  private final JComponent target;

  private BalloonManager(JComponent target) {
    this.target = target;
  }

  public static BalloonManager forTarget(JComponent target) {
    return new BalloonManager(target);
  }

  public void show(Balloon balloon, int lifeTimeMillis) {
    LogManager.getLogManager().getMsgPage().log("[balloon] " + balloon.asText());
    if (GraphicsEnvironment.isHeadless()) {
      return;
    }
    SwingUtilities.invokeLater(() -> {
      Window owner = Ide.getMainWindow();
      JWindow window = new JWindow(owner);
      window.getContentPane().add(balloon);
      window.pack();
      if (target.isShowing()) {
        window.setLocationRelativeTo(target);
      }
      window.setVisible(true);
      Timer timer = new Timer(lifeTimeMillis, e -> window.dispose());
      timer.setRepeats(false);
      timer.start();
    });
  }
}
