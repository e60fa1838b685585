// Stand-in for JDeveloper's API (oracle.bali.ewt.text.MultiLineLabel): a read-only label over several lines.
package oracle.bali.ewt.text;

import javax.swing.JTextArea;
import javax.swing.UIManager;

public class MultiLineLabel extends JTextArea {

  private static final long serialVersionUID = 1L;

  public MultiLineLabel() {
    setEditable(false);
    setOpaque(false);
    setFont(UIManager.getFont("Label.font"));
  }

  public void setTextWrapper(WordWrapper wrapper) {
    setLineWrap(wrapper != null);
    setWrapStyleWord(wrapper != null);
  }

  public void setPreferredColumns(int columns) {
    setColumns(columns);
  }
}
