package org.zeroturnaround.jrebel.ide.common.ui.activation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talnolio.config.gui.activation.ActivationDialog;
import com.talnolio.config.gui.activation.JRebelClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.zeroturnaround.jrebel.client.licensing.Watcher;

/** Opens the Activation Wizard's dialog as {@code Config} does on the agent-jar stand-in and drives it through its components. */
final class WizardDriver {
  /**
   * Resolved against the working directory, so the tests must run from a folder beside stubs,
   * after stubs has been built.
   */
  private static final File AGENT_JAR = new File("../stubs/target/oracle-home/jdeveloper/jdev/extensions/com.talnolio.jrebel/jrebel/jrebel.jar");
  static JRebelActivationDialog dialog;

  private WizardDriver() {
  }

  /** Shows the wizard and waits until its tabs show the loaded licensing status. */
  static void openWizard() throws Exception {
    // invokeLater keeps this thread from waiting on show(). The dialog is found by polling the
    // open windows instead.
    SwingUtilities.invokeLater(() -> ActivationDialog.show(new JRebelClient(AGENT_JAR)));
    // Keeps the last showing dialog found, and also waits until the licensing status has stopped
    // loading.
    waitFor(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JRebelActivationDialog && window.isShowing()) {
          dialog = (JRebelActivationDialog) window;
        }
      }
      return dialog != null && !Watcher.getLastLicensingStatus().isLoading();
    });
    // A no-op round trip on the event thread runs whatever was already queued before the caller
    // goes on.
    onEdt(() -> null); // the tabs rebuilt for the loaded status
  }

  /** Closes the wizard with the first tab's "Close". */
  static void closeWizard() throws Exception {
    if (dialog != null) {
      onEdt(() -> {
        // Only visible buttons match, so the first tab is selected before its "Close" is looked
        // up.
        dialog.tabbedPanel.setSelectedIndex(0);
        button("Close").doClick();
        return null;
      });
      assertFalse(dialog.isDisplayable());
    }
  }

  static String message() {
    // Every tab must be an AbstractActivationPanel, or this cast throws.
    return ((AbstractActivationPanel) dialog.tabbedPanel.getSelectedComponent()).getMessageLabel().getText();
  }

  static ActivationPanelButton button(String text) {
    ActivationPanelButton button = find(dialog.getContentPane(), text);
    // The failure message is the button text that was not found.
    assertNotNull(text, button);
    return button;
  }

  private static ActivationPanelButton find(Container container, String text) {
    for (Component c : container.getComponents()) {
      // Checks only the button's own visibility and its exact text. The search is depth-first, and
      // the first match wins.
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

  /**
   * Must not be called on the event thread itself, where invokeAndWait throws an Error.
   */
  static <T> T onEdt(Callable<T> action) throws Exception {
    AtomicReference<T> result = new AtomicReference<T>();
    AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(action.call());
      } catch (Throwable t) {
        failure.set(t);
      }
    });
    // Rethrows on the calling thread, so a failed assertion or exception inside the action fails
    // the test instead of being lost on the event thread.
    if (failure.get() instanceof Exception) {
      throw (Exception) failure.get();
    } else if (failure.get() != null) {
      throw (Error) failure.get();
    }
    return result.get();
  }

  /**
   * Polls every 50 ms for up to 20000 ms. The condition runs on the event thread and must not
   * return null, because unboxing null throws.
   */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!onEdt(condition)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }
}
