package org.zeroturnaround.common.xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Loading and writing the XML files of application servers (domain.xml, server.xml, ...).
 * Failures are thrown as unchecked {@link XmlException}s.
 */
public class XmlUtil {

  private static final Logger log = LoggerFactory.getLogger(XmlUtil.class);

  public static Document loadXmlFile(File file) {
    return loadXmlFile(file, null);
  }

  public static Document loadXmlFile(File file, EntityResolver entityResolver) {
    try {
      // Parser setup and parse errors alike come out as XmlException naming the file.
      return newBuilder(entityResolver).parse(file);
    } catch (Exception e) {
      throw new XmlException("Cannot read XML file " + file, e);
    }
  }

  /** @return the document, or null if the text is not well-formed XML */
  public static Document loadXml(String xml) {
    try {
      return newBuilder(null).parse(new InputSource(new StringReader(xml)));
    } catch (Exception e) {
      // The cause goes only to the debug log; callers see just null.
      log.debug("Cannot parse XML", e);
      return null;
    }
  }

  private static DocumentBuilder newBuilder(EntityResolver entityResolver) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Entity references stay as reference nodes rather than being replaced by their text.
    factory.setExpandEntityReferences(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    if (entityResolver != null) {
      builder.setEntityResolver(entityResolver);
    }
    return builder;
  }

  public static Transformer getDefaultTransformer() {
    try {
      // A new Transformer each call, since a Transformer must not be shared between threads.
      return TransformerFactory.newInstance().newTransformer();
    } catch (Exception e) {
      throw new XmlException("Cannot create XML transformer", e);
    }
  }

  public static void writeXml(Document document, OutputStream out, Transformer transformer) {
    try {
      transformer.transform(new DOMSource(document), new StreamResult(out));
    } catch (TransformerException e) {
      throw new XmlException("Cannot write XML", e);
    }
  }

  public static void writeXmlFile(Document document, File file) {
    writeXmlFile(document, file, getDefaultTransformer());
  }

  /** Writes the whole document first, then replaces the file, so a failed transform leaves the old file. */
  public static void writeXmlFile(Document document, File file, Transformer transformer) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    writeXml(document, bytes, transformer);
    try (OutputStream out = new java.io.FileOutputStream(file)) {
      bytes.writeTo(out);
    } catch (IOException e) {
      throw new XmlException("Cannot write XML file " + file, e);
    }
  }

  public static String writeXmlToString(Document document) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Transformer transformer = getDefaultTransformer();
    writeXml(document, bytes, transformer);
    try {
      // Decodes with the encoding the transformer wrote, or UTF-8 when none is set.
      String encoding = transformer.getOutputProperty(OutputKeys.ENCODING);
      return bytes.toString(encoding != null ? encoding : "UTF-8");
    } catch (IOException e) {
      // An unknown encoding name falls back to the platform default charset.
      return bytes.toString();
    }
  }

  public static void debugNodes(List<Node> nodes) {
    // Checked first so getTextContent isn't computed for each node when debug is off.
    if (log.isDebugEnabled()) {
      for (Node node : nodes) {
        log.debug("Found node <{}>: {}", node.getNodeName(), node.getTextContent());
      }
    }
  }

  /**
   * Unchecked, so callers of these helpers need not declare it.
   */
  public static class XmlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public XmlException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
