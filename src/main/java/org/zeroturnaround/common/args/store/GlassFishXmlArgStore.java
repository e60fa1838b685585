/*
 * Edits the JVM options in a GlassFish domain XML file. The constructor parses the file into a
 * DOM, resolving only the DTDs listed in DTD from classpath resources, and caches every
 * java-config element. Lookups scan the jvm-options elements under those cached nodes and turn
 * matching text into arguments through the principal. apply removes matching options, appends
 * additions and writes the document back to the file; preview does the same on a deep copy and
 * returns the serialized XML, leaving the loaded document unchanged.
 */
package org.zeroturnaround.common.args.store;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.common.xml.search.DomNamePredicate;
import org.zeroturnaround.common.xml.search.DomNameWithAnyTextContentPredicate;
import org.zeroturnaround.common.xml.search.DomSearcher;

public class GlassFishXmlArgStore implements IPersistentArgStore, ITransientArgStore<String> {

  private static final ArgFormatter ARG_FORMATTER = ArgFormatter.ID;
  /**
   * Linux and Mac select QUOTED, Windows selects SHORT_FILE_NAMES, and any other platform falls
   * back to ID; this formatter is used only for -agentpath: options.
   */
  private static final ArgFormatter ARG_FILEPATH_FORMATTER = EnvironmentUtil.isLinux() || EnvironmentUtil.isMac() ? ArgFormatter.QUOTED : (EnvironmentUtil.isWindows() ? ArgFormatter.SHORT_FILE_NAMES : ArgFormatter.ID);

  /**
   * Maps a DTD system id to a resource name that is loaded relative to this class's package.
   */
  private static final Map<String, String> DTD = new HashMap<String, String>();
  static {
    DTD.put("http://www.sun.com/software/appserver/dtds/sun-domain_1_3.dtd", "sun-domain_1_3.dtd");
    DTD.put("http://www.sun.com/software/appserver/dtds/sun-domain_1_4.dtd", "sun-domain_1_4.dtd");
    DTD.put("http://www.sun.com/software/appserver/dtds/sun-domain_1_5.dtd", "sun-domain_1_5.dtd");
  }

  private final File domainXmlFile;
  private final Document domainXml;
  /**
   * These nodes belong to domainXml itself, so changes made by apply show up in later findFirst
   * and findAll calls.
   */
  private List<Node> javaConfigNodes;

  public GlassFishXmlArgStore(File domainXmlFile) {
    this.domainXmlFile = domainXmlFile;
    this.domainXml = XmlUtil.loadXmlFile(domainXmlFile, getSunEntityResolver());
    this.javaConfigNodes = getJavaConfigNodes(domainXml);
  }

  public void apply(ArgChanges changes) {
    // Removals run before additions; if additions ran first, a newly appended option matching an
    // argument in changes.all() would be removed again.
    applyRemovals(javaConfigNodes, changes);
    applyAdditions(javaConfigNodes, changes);
    writeDomainXml(this.domainXml, this.domainXmlFile);
  }

  public String preview(ArgChanges changes) {
    // A deep clone keeps the preview's edits away from domainXml, and the java-config nodes are
    // searched again inside the clone.
    Document previewXml = (Document) domainXml.cloneNode(true);
    List<Node> previewNodes = getJavaConfigNodes(previewXml);
    applyRemovals(previewNodes, changes);
    applyAdditions(previewNodes, changes);
    return writeDomainXmlToString(previewXml);
  }

  private static void applyRemovals(List<Node> javaConfigNodes, ArgChanges changes) {
    List<IArgument> allChanges = changes.all();

    for (Node javaConfig : javaConfigNodes) {
      for (Node jvmOption : getJVMOptions(javaConfig)) {
        for (IArgument arg : allChanges) {
          // One option can match several arguments; after the first removal, later removeChild
          // calls on it throw and are caught below.
          if (arg.matches(jvmOption.getTextContent())) {
            try {
              javaConfig.removeChild(jvmOption);
            } catch (Exception e) {
              // ignored, the option may already have been removed by an earlier match
            }
          }
        }
      }
    }
  }

  private static void applyAdditions(List<Node> javaConfigNodes, ArgChanges changes) {
    for (Node javaConfig : javaConfigNodes) {
      for (IArgument arg : changes.additions) {
        String rendered = arg.asString(ARG_FORMATTER);
        // For example, an argument rendered as "-agentpath:/opt/agent.so" is rendered again with
        // the platform file-path formatter; every other argument keeps the ID rendering.
        if (rendered.startsWith("-agentpath:")) {
          // agent paths are rendered with the platform-specific file path formatter
          rendered = arg.asString(ARG_FILEPATH_FORMATTER);
        }

        Document ownerDoc = javaConfig.getOwnerDocument();
        // Each java-config gets its own new element, so one addition in a document with two
        // java-config nodes yields two jvm-options elements.
        javaConfig.
            appendChild(ownerDoc.createElement("jvm-options")).
            appendChild(ownerDoc.createTextNode(rendered));
      }
    }
  }

  public boolean contains(IArgument principal) {
    return findFirst(principal).isDefined();
  }

  public Maybe<IArgument> findFirst(IArgument principal) {
    for (Node javaConfig : javaConfigNodes) {
      for (Node jvmOption : getJVMOptions(javaConfig)) {
        String arg = jvmOption.getTextContent();
        if (principal.matches(arg)) {
          // Returns the first match in document order, searching java-config nodes in order and
          // their options in order.
          return Maybe.some(principal.fromString(arg));
        }
      }
    }

    return Maybe.none();
  }

  /**
   * Collects every match across all java-config nodes, so the same option under two configs
   * appears twice; returns an empty list when nothing matches.
   */
  public List<IArgument> findAll(IArgument principal) {
    List<IArgument> foundArgs = new ArrayList<IArgument>();

    for (Node javaConfig : javaConfigNodes) {
      for (Node jvmOption : getJVMOptions(javaConfig)) {
        String arg = jvmOption.getTextContent();
        if (principal.matches(arg)) {
          foundArgs.add(principal.fromString(arg));
        }
      }
    }

    return foundArgs;
  }

  private static List<Node> getJVMOptions(Node javaConfig) {
    // The search covers the whole subtree of javaConfig, not only its direct children.
    return DomSearcher.findRecursively(javaConfig, new DomNameWithAnyTextContentPredicate("jvm-options"));
  }

  // <configs>
  //   <config name="blah">
  //     <java-config>
  private static List<Node> getJavaConfigNodes(Document domainXmlDoc) {
    List<Node> nodes = DomSearcher.findRecursively(domainXmlDoc, new DomNamePredicate("java-config"));
    XmlUtil.debugNodes(nodes);
    return nodes;
  }

  private static EntityResolver getSunEntityResolver() {
    return new EntityResolver() {
      public InputSource resolveEntity(String pid, String sid) throws SAXException {
        // An unknown system id throws SAXException, which stops parsing instead of loading the DTD
        // from its URL.
        if (DTD.containsKey(sid)) {
          InputStream stream = GlassFishXmlArgStore.class.getResourceAsStream(DTD.get(sid));
          return new InputSource(stream);
        } else {
          throw new SAXException("unable to resolve remote entity, sid = " + sid);
        }
      }
    };
  }

  private static String writeDomainXmlToString(Document domainXml) {
    Transformer transformer = XmlUtil.getDefaultTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

    // The document's own public and system ids are copied to the output so the written file keeps
    // its DOCTYPE.
    DocumentType dt = domainXml.getDoctype();
    if (null != dt) {
      transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, dt.getPublicId());
      transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dt.getSystemId());
    }

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    XmlUtil.writeXml(domainXml, bos, transformer);

    // Bytes are decoded with the transformer's output encoding; the platform default is used when
    // it is null or unsupported.
    String encoding = transformer.getOutputProperty(OutputKeys.ENCODING);
    try {
      return encoding != null ? bos.toString(encoding) : bos.toString();
    } catch (UnsupportedEncodingException e) {
      return bos.toString();
    }
  }

  /**
   * Uses the same output settings as writeDomainXmlToString, so preview output matches what apply
   * writes.
   */
  private static void writeDomainXml(Document domainXml, File domainXmlFile) {
    Transformer transformer = XmlUtil.getDefaultTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

    DocumentType dt = domainXml.getDoctype();
    if (null != dt) {
      transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, dt.getPublicId());
      transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dt.getSystemId());
    }

    XmlUtil.writeXmlFile(domainXml, domainXmlFile, transformer);
  }
}
