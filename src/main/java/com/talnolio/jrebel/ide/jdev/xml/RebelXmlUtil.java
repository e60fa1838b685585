package com.talnolio.jrebel.ide.jdev.xml;

import com.talnolio.jrebel.ide.jdev.JDeveloperProject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.ide.model.Project;

import org.zeroturnaround.bundled.org.apache.commons.text.StringEscapeUtils;

/**
 * rebel.xml and rebel-remote.xml of a JDeveloper project. Both are kept in the project's source folder (src), which
 * JDeveloper copies to the output folder (classes), so that JRebel finds them on the class path.
 */
public final class RebelXmlUtil {

  private static final String SOURCE_DIR = "src";
  private static final String OUTPUT_DIR = "classes";
  private static final String WEB_DIR = "public_html";

  private RebelXmlUtil() {
  }

  public static File getRebelXmlFile(Project project) {
    return new File(new File(project.getBaseDirectory(), SOURCE_DIR), "rebel.xml");
  }

  public static File getRebelRemoteXmlFile(Project project) {
    return new File(new File(project.getBaseDirectory(), SOURCE_DIR), "rebel-remote.xml");
  }

  public static boolean hasRebelXml(Project project) {
    return getRebelXmlFile(project).isFile();
  }

  public static boolean hasRebelRemoteXml(Project project) {
    return getRebelRemoteXmlFile(project).isFile();
  }

  /**
   * Writes rebel.xml: the project's output folder on the class path and, for a web project, its web root.
   */
  public static void generateRebelXml(Project project) {
    File base = new File(project.getBaseDirectory());
    StringBuilder xml = new StringBuilder();
    xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    xml.append("<application generated-by=\"jdeveloper\">\n");
    xml.append("  <classpath>\n");
    xml.append("    <dir name=\"").append(path(new File(base, OUTPUT_DIR))).append("\"/>\n");
    xml.append("  </classpath>\n");
    File webDir = new File(base, WEB_DIR);
    if (webDir.isDirectory()) {
      xml.append("  <web>\n");
      xml.append("    <link target=\"/\">\n");
      xml.append("      <dir name=\"").append(path(webDir)).append("\"/>\n");
      xml.append("    </link>\n");
      xml.append("  </web>\n");
    }
    xml.append("</application>\n");
    write(getRebelXmlFile(project), xml.toString());
  }

  /**
   * Writes rebel-remote.xml with the project's name as its id.
   */
  public static void generateRebelRemoteXml(Project project) {
    write(getRebelRemoteXmlFile(project), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rebel-remote>\n  <id>"
        + StringEscapeUtils.escapeXml10(JDeveloperProject.getProjectName(project)) + "</id>\n</rebel-remote>\n");
  }

  /**
   * Removes rebel.xml, and its copy in the output folder.
   */
  public static void removeRebelXml(Project project) {
    getRebelXmlFile(project).delete();
    new File(new File(project.getBaseDirectory(), OUTPUT_DIR), "rebel.xml").delete();
  }

  private static String path(File dir) {
    return StringEscapeUtils.escapeXml10(dir.getAbsolutePath().replace('\\', '/'));
  }

  private static void write(File file, String content) {
    try {
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException("Could not write " + file, e);
    }
  }
}
