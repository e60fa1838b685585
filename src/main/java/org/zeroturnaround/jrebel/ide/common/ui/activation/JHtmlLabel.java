/*
 * Label whose preferred width is its parent's current width and whose preferred height is its
 * minimum height, so HTML text is laid out to the container. Without a parent it reports its
 * maximum size.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.Container;
import java.awt.Dimension;

class JHtmlLabel extends org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel {
  @Override
  public Dimension getPreferredSize() {
    Container parent = getParent();
    if (parent != null) {
      Dimension result = parent.getSize();
      result.height = super.getMinimumSize().height;
      return result;
    }
    return super.getMaximumSize();
  }
}
