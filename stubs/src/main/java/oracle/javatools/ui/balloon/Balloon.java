// Stand-in for JDeveloper's API (oracle.javatools.ui.balloon.Balloon): a message that pops up over a component.
package oracle.javatools.ui.balloon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

public class Balloon extends JPanel {

  private static final long serialVersionUID = 1L;

  private Component header;
  private Component text;
  private final List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();
  private final MouseAdapter click = new MouseAdapter() {
    @Override
    public void mouseClicked(MouseEvent e) {
      for (ActionListener l : listeners) {
        l.actionPerformed(new ActionEvent(Balloon.this, ActionEvent.ACTION_PERFORMED, null));
      }
    }
  };

  public Balloon() {
    super(new BorderLayout());
    addMouseListener(click);
  }

  public void add(Component component, BalloonConstraint constraint) {
    component.addMouseListener(click);
    if (constraint == BalloonConstraint.HEADER) {
      header = component;
      super.add(component, BorderLayout.NORTH);
    } else {
      text = component;
      super.add(component, BorderLayout.CENTER);
    }
  }

  /** The listener is called when the balloon is clicked. */
  public void addActionListener(ActionListener listener) {
    listeners.add(listener);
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
