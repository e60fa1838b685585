// Stand-in for JDeveloper's API (oracle.javatools.ui.balloon.Balloon): a message that pops up over a component.
package oracle.javatools.ui.balloon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

public class Balloon extends JPanel {

  private static final long serialVersionUID = 1L;

  private Component header;
  private Component text;

  public Balloon() {
    super(new BorderLayout());
  }

  public void add(Component component, BalloonConstraint constraint) {
    if (constraint == BalloonConstraint.HEADER) {
      header = component;
      super.add(component, BorderLayout.NORTH);
    } else {
      text = component;
      super.add(component, BorderLayout.CENTER);
    }
  }

  /** Nobody clicks a balloon in the stand-in, so its listeners are never called. */
  public void addActionListener(ActionListener listener) {
  }

  /** Stand-in only: the balloon as one line of text. */
  public String asText() {
    return textOf(header) + ": " + textOf(text);
  }

  private static String textOf(Component c) {
    if (c instanceof JLabel) return ((JLabel) c).getText();
    if (c instanceof JTextComponent) return ((JTextComponent) c).getText();
    return "";
  }
}
