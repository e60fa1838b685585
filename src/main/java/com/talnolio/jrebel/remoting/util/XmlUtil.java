package com.talnolio.jrebel.remoting.util;

import java.util.ArrayList;
import java.util.List;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

import org.jetbrains.annotations.Nullable;

/**
 * Small helpers over NanoXML.
 */
public final class XmlUtil {

  private XmlUtil() {
  }

  public static XMLElement parse(String content) throws XMLParseException {
    XMLElement root = new XMLElement();
    root.parseString(content);
    return root;
  }

  public static @Nullable XMLElement getChildElement(XMLElement parent, String name) {
    XMLElement[] children = getChildElements(parent, name);
    return children.length == 0 ? null : children[0];
  }

  public static XMLElement[] getChildElements(XMLElement parent, String name) {
    List<XMLElement> result = new ArrayList<XMLElement>();
    for (Object child : parent.getChildren()) {
      if (name.equals(((XMLElement) child).getName())) {
        result.add((XMLElement) child);
      }
    }
    return result.toArray(new XMLElement[result.size()]);
  }

  public static @Nullable String getAttribute(XMLElement element, String name) {
    return element.getStringAttribute(name);
  }
}
