/*
 * Starts the standalone activation wizard. It first installs the standalone client adapter, then
 * tries the Windows look and feel, falling back to GTK. Next it builds the shared JRebelClient
 * from the jar path given as the first argument, or from ../jrebel.jar, and finally opens the
 * activation dialog on the Swing event thread.
 */
package com.talnolio.config;

import com.talnolio.config.gui.activation.ActivationDialog;
import com.talnolio.config.gui.activation.JRebelClient;
import com.talnolio.config.gui.activation.StandaloneJRebelClientAdapter;

import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.zeroturnaround.jrebel.client.logger.Log;

public class Config {

  private static final Log log = StandaloneJRebelClientAdapter.getInstance().getLogger(Config.class);
  /**
   * Written on the main thread and read later from the event thread and by the adapter's client
   * settings, so it must be set before either of them asks for it.
   */
  public static volatile JRebelClient jrebelClient;


  /**
   * Any failure, such as a look-and-feel class missing on this platform, yields false instead of
   * an exception, so main can try the next choice.
   */
  private static boolean setLookAndFeel(String className) {
    try {
      UIManager.setLookAndFeel(className);
      log.debug("Look and feel is :" + className);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public static void main(String[] args) throws Exception {
    StandaloneJRebelClientAdapter.init();
    // MacOS display app name on top panel
    System.setProperty("com.apple.mrj.application.apple.menu.about.name", "JRebel Activation Wizard");
    // If neither call succeeds, Swing keeps its default look and feel.
    if (!setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
      setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
    }

    if (args.length > 0) {
      jrebelClient = new JRebelClient(new File(args[0]));
    } else {
      // The relative path is resolved against the working directory, not the jar's location.
      jrebelClient = new JRebelClient(new File(".." + File.separator + "jrebel.jar"));
    }
    SwingUtilities.invokeLater(new Runnable() {

      public void run() {
        ActivationDialog.show(jrebelClient);
      }
    });
  }
}
