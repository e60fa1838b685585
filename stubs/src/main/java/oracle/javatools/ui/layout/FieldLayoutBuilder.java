// Stand-in for JDeveloper's API (oracle.javatools.ui.layout.FieldLayoutBuilder): lays out labelled fields,
// one row after another, in a container (here on a GridBagLayout).
package oracle.javatools.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;

public class FieldLayoutBuilder {

  private final Container container;
  private int row;

  public FieldLayoutBuilder(Container container) {
    this.container = container;
    container.setLayout(new GridBagLayout());
  }

  /** A field spanning the whole row. */
  public Field headerField() {
    return new Field(true);
  }

  /** A field with a label in the first column and its component in the second. */
  public Field field() {
    return new Field(false);
  }

  public void add(Field field) {
    if (field.header || field.labelText == null) {
      addRow(field.component);
    } else {
      JLabel label = new JLabel(field.labelText);
      label.setLabelFor(field.component);
      container.add(label, constraints(0, 1, 0));
      container.add(field.component, constraints(1, 1, 1));
      row++;
    }
  }

  public void addRow(Component component) {
    container.add(component, constraints(0, 2, 1));
    row++;
  }

  public void addVerticalField(String label, Component component) {
    if (label != null && !label.isEmpty()) {
      addRow(new JLabel(label));
    }
    addRow(component);
  }

  public void addVerticalGap() {
    addRow(Box.createVerticalStrut(6));
  }

  public void addVerticalSpring() {
    GridBagConstraints c = constraints(0, 2, 1);
    c.weighty = 1;
    container.add(Box.createVerticalGlue(), c);
    row++;
  }

  private GridBagConstraints constraints(int column, int width, double weightx) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = column;
    c.gridy = row;
    c.gridwidth = width;
    c.weightx = weightx;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets = new Insets(2, 2, 2, 2);
    return c;
  }

  public static final class Field {
    private final boolean header;
    private String labelText;
    private Component component;

    private Field(boolean header) {
      this.header = header;
    }

    public Field label() {
      labelText = "";
      return this;
    }

    public Field withText(String text) {
      labelText = text;
      return this;
    }

    public Field component(Component c) {
      component = c;
      return this;
    }
  }
}
