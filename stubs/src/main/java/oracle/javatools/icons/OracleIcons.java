// Stand-in for JDeveloper's API (oracle.javatools.icons.OracleIcons): JDeveloper's own icons, here plain placeholders.
package oracle.javatools.icons;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class OracleIcons {

  private OracleIcons() {
  }

  public static Icon getIcon(String name) {
    // Unlike JDeveloper's icons, any name gives the same gray square.
    BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    Graphics g = image.getGraphics();
    g.setColor(Color.GRAY);
    g.drawRect(0, 0, 15, 15);
    g.dispose();
    ImageIcon icon = new ImageIcon(image);
    icon.setDescription(name);
    return icon;
  }
}
