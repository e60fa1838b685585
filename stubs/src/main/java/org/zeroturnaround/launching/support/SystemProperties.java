// Stand-in for SystemProperties of zt-launchingsupport.jar: run on a java executable with property names as
// arguments, it prints those of its system properties that are set as
// <properties><property name="NAME">VALUE</property>...</properties>
// in UTF-8, the form JavaExeJVM reads.
package org.zeroturnaround.launching.support;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class SystemProperties {

  public static void main(String[] names) throws UnsupportedEncodingException {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<properties>\n");
    for (String name : names) {
      String value = System.getProperty(name);
      if (value != null) {
        xml.append("<property name=\"").append(escape(name)).append("\">").append(escape(value)).append("</property>\n");
      }
    }
    xml.append("</properties>\n");
    PrintStream out = new PrintStream(System.out, true, "UTF-8");
    out.print(xml);
    out.flush();
  }

  private static String escape(String s) {
    StringBuilder result = new StringBuilder();
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': result.append("&amp;"); break;
        case '<': result.append("&lt;"); break;
        case '>': result.append("&gt;"); break;
        case '"': result.append("&quot;"); break;
        default:
          if (c == '\r') {
            result.append("&#13;");
          }
          else if (c >= 0x20 || c == '\t' || c == '\n') {
            result.append(c); // other control characters can't be written in XML 1.0
          }
      }
    }
    return result.toString();
  }
}
