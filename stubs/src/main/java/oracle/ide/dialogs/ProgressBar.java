// Stand-in for JDeveloper's API (oracle.ide.dialogs.ProgressBar): runs a task while a progress dialog shows;
// start() returns when the task is over. Here the progress is written to the IDE log, and, with a display, shown
// in a small window.
package oracle.ide.dialogs;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import oracle.ide.log.LogManager;
import oracle.ide.log.LogPage;

public class ProgressBar {

  private final Frame parent;
  private final String title;
  private final Runnable task;
  private volatile JDialog dialog;

  public ProgressBar(Frame parent, String title, Runnable task, boolean indeterminate) {
    this.parent = parent;
    this.title = title;
    this.task = task;
  }

  public void setCancelable(boolean cancelable) {
  }

  public void start(String message, String detail) {
    log().log(title + ": " + message);
    if (parent != null) {
      SwingUtilities.invokeLater(() -> {
        JDialog d = new JDialog(parent, title, false);
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        bar.setString(message);
        bar.setStringPainted(true);
        d.add(bar);
        d.pack();
        d.setLocationRelativeTo(parent);
        d.setVisible(true);
        dialog = d;
      });
    }
    Thread thread = new Thread(task, title);
    thread.start();
    try {
      thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public void setDoneStatus() {
    log().log(title + ": done");
    SwingUtilities.invokeLater(() -> {
      if (dialog != null) dialog.dispose();
    });
  }

  private static LogPage log() {
    return LogManager.getLogManager().getMsgPage();
  }
}
