package org.zeroturnaround.common.xml.search;

import org.w3c.dom.Node;

/**
 * Elements of the given name that hold some text.
 */
public class DomNameWithAnyTextContentPredicate extends DomNamePredicate {

  public DomNameWithAnyTextContentPredicate(String name) {
    super(name);
  }

  @Override
  public boolean matches(Node node) {
    if (!super.matches(node)) {
      return false;
    }
    String text = node.getTextContent();
    return text != null && text.trim().length() > 0;
  }
}
