// Stand-in for JDeveloper's API (oracle.ide.log.LogPage): a page of the IDE's log window. Each line is also
// written to standard output.
package oracle.ide.log;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class LogPage {

  private final String name;
  private final StringBuffer text = new StringBuffer();
  private volatile JTextArea area;

  LogPage(String name) {
    this.name = name;
  }

  public void log(Object msg) {
    String line = String.valueOf(msg);
    text.append(line).append('\n');
    System.out.println("[" + name + "] " + line);
    JTextArea a = area;
    if (a != null) {
      SwingUtilities.invokeLater(() -> a.append(line + "\n"));
    }
  }

  String getText() {
    return text.toString();
  }

  /** Stand-in only: where the main window shows this page. */
  public void setTextArea(JTextArea area) {
    area.setText(text.toString());
    this.area = area;
  }
}
