/*
 * Looks up WebSphere variables by symbolic name in up to three variables.xml files at fixed paths
 * relative to a server directory, and expands ${...} references recursively. The files are parsed
 * once in the constructor, and lookups scan them in getVariablesFiles order, so the nearest file
 * wins.
 */
package org.zeroturnaround.common.server.websphere;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.zeroturnaround.common.Function0;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.common.xml.search.DomNamePredicate;
import org.zeroturnaround.common.xml.search.DomSearcher;

public class WASVariables {

  /**
   * The reluctant quantifier makes "${A}${B}" give two matches, with group 2 holding A and then B.
   */
  protected static final Pattern REF = Pattern.compile("(\\$\\{(.*?)\\})");

  private final File serverDir;
  private final List<Document> docs;

  public WASVariables(File serverDir) {
    this.serverDir = serverDir;
    this.docs = new ArrayList<>();
    // Files that don't exist are skipped, so docs may be empty, and every lookup then returns
    // none.
    for (File varsFile : getVariablesFiles()) {
      if (varsFile.exists()) {
        docs.add(XmlUtil.loadXmlFile(varsFile));
      }
    }
  }

  public static WASVariables fromServerXmlPath(File serverXmlFile) {
    return new WASVariables(serverXmlFile.getParentFile());
  }

  public File[] getVariablesFiles() {
    return new File[] {
      new File(serverDir, "variables.xml"),
      new File(serverDir, "../../variables.xml"),
      new File(serverDir, "../../../../variables.xml")
    };
  }
  
  public Maybe<String> getJavaHome() {
    return resolveVariable("JAVA_HOME").orElse(new Function0<Maybe<String>>() {

      @Override
      public Maybe<String> apply() {
        try {
          // fall back to the "java" directory nine levels above the server directory
          File appServerDir = serverDir;
          // Too few ancestors gives a null parent, so the next call throws, and the catch turns
          // that into none.
          for (int i = 0; i < 9; i++) {
            appServerDir = appServerDir.getParentFile();
          }
          return Maybe.some(new File(appServerDir, "java").getPath());
        } catch (Exception e) {
          return Maybe.none();
        }
      }
    });
  }
  
  public Maybe<String> resolveVariable(String name) {
    Maybe<String> valueOpt = doResolve(name);
    if (valueOpt.isDefined()) {
      String value = valueOpt.get();
      Matcher m = REF.matcher(value);
      // An unresolvable reference makes the whole value none instead of leaving the text partly
      // expanded.
      while (m.find()) {
        String refName = m.group(2);
        Maybe<String> refValue = resolveVariable(refName);
        if (!refValue.isDefined()) {
          return Maybe.none();
        }
        // This replaces the first match, which is the one just found; quoteReplacement keeps any $
        // or \ in the value literal.
        value = m.replaceFirst(Matcher.quoteReplacement(refValue.get()));
        // Rescanning from the start also expands references brought in by the substitution, for
        // example A="${B}/x" with B="/opt" gives "/opt/x".
        m.reset(value);
      }
      return Maybe.some(value);
    }
    return valueOpt;
  }

  private Maybe<String> doResolve(String name) {
    for (Document doc : this.docs) {
      List<Node> entries = DomSearcher.findRecursively(doc, new DomNamePredicate("entries"));
      for (Node node : entries) {
        // The first entries node whose symbolicName matches wins.
        String varName = node.getAttributes().getNamedItem("symbolicName").getTextContent();
        if (name.equals(varName)) {
          return Maybe.some(node.getAttributes().getNamedItem("value").getTextContent());
        }
      }
    }
    return Maybe.none();
  }
  
}
