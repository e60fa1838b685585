/*
 * Reads a serialized collection of plugin info objects, first from an entry inside the given jar
 * and then from a file in the jar's directory. Both read paths share one deserializing helper. The
 * one-argument storeAllInfos adds three fixed framework entries to the caller's collection, sorts
 * it by name and prints an HTML table row per eligible entry to standard output. The two-argument
 * overload writes a collection to a file with Java serialization.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class PluginCache {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PluginCache.class);

  /**
   * Name of the file looked up in the jar's parent directory when the jar holds no usable entry.
   */
  public static final String PLUGININFO_FILE = "jrebel.plugininfo";
  /**
   * Path of the entry inside the jar archive, tried before the file beside the jar.
   */
  private static final String EMBEDDED_PLUGININFO_PATH = "plugins/jrebel.plugininfo";

  /**
   * @return previously stored plugin info or <code>null</code> if not available.
   */
  @SuppressWarnings("unchecked")
  public static Collection<PluginInfo> loadAllInfos(final File jrebelJar) {
    // Any exception while opening or reading the jar is logged and the lookup falls through to the
    // file beside the jar.
    ZipFile zipFile = null;
    try {
      zipFile = new ZipFile(jrebelJar);
      ZipEntry entry = zipFile.getEntry(EMBEDDED_PLUGININFO_PATH);
      if (entry != null) {
        InputStream in = zipFile.getInputStream(entry);
        // A stream that deserializes to null is treated as absent, so the file beside the jar is
        // tried next.
        Collection<PluginInfo> cache = readCachedObjectFromStream(in);
        if (cache != null) {
          return cache;
        }
      }
    } catch (Exception e) {
      log.error(e);
    } finally {
      try {
        zipFile.close();
      } catch (Exception e) {}
    }
    // if object was not loaded from jar, try to load it from the jar's directory
    FileInputStream in = null;
    try {
      // For a jar path with no parent, getParent is null and the file name resolves against the
      // current directory.
      final File plugininfoFile = new File(jrebelJar.getParent(),
              PLUGININFO_FILE);
      // A missing file yields null without logging anything.
      if (!plugininfoFile.exists()) {
        return null;
      }
      in = new FileInputStream(plugininfoFile);
      Collection<PluginInfo> cache = readCachedObjectFromStream(in);
      if (cache != null) {
        return cache;
      }

    } catch (Exception e) {
      log.error(e);
    } finally {
      IOUtils.closeQuietly(in);
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private static Collection<PluginInfo> readCachedObjectFromStream(InputStream inStream)
          throws IOException, ClassNotFoundException {

    // The cast erases to Collection, so a non-collection object throws ClassCastException here,
    // but wrong element types surface only when elements are used.
    Object obj = new ObjectInputStream(new BufferedInputStream(inStream)).readObject();
    return (Collection<PluginInfo>) obj;
  }

  public static void storeAllInfos(Collection<PluginInfo> infos) {
    // Mutates the caller's collection, which must accept additions; the sort below also needs it
    // to be a List.
    infos.add(freemarker());
    infos.add(mentawai());
    infos.add(vaadin());

    Collections.sort((List<PluginInfo>) infos, new Comparator<PluginInfo>() {
      public int compare(PluginInfo o1, PluginInfo o2) {
        // Names compare case-insensitively, so an entry named "vaadin" sorts after "Freemarker";
        // an entry with a null name sorts ahead of the other entry.
        return o1.getName() == null ? -1 : o2.getName() == null ? 1 : o1.getName().compareToIgnoreCase(o2.getName());
      }
    });

    for (PluginInfo pluginInfo : infos) {
      // Entries lacking a name or description are not printed.
      if (pluginInfo.getName() == null || pluginInfo.getDescription() == null)
        continue;
      // Core plugins and entries in the "server" category are left out of the table.
      if (!pluginInfo.isCorePlugin() && !"server".equals(pluginInfo.getCategory().getId())) {
        printPluginInfo(pluginInfo);
      }
    }
  }

  private static PluginInfo freemarker() {
    PluginInfoImpl pluginInfo = new PluginInfoImpl();
    pluginInfo.setName("Freemarker");
    // The id is printed verbatim into a table cell, so it may carry HTML markup.
    pluginInfo.setId("<i>(integrated)</i>");
    pluginInfo.setDescription("<li>Reloads BeanWrapper. Remedies the flaws of FreeMarker\u2019s own JRebel integration.</li>");
    pluginInfo.setTestedVersions("2.3.16");
    pluginInfo.setSupportedVersions("2.3.7+");
    pluginInfo.setCategory(PluginCategory.FRAMEWORK);
    return pluginInfo;
  }

  private static PluginInfo mentawai() {
    PluginInfoImpl pluginInfo = new PluginInfoImpl();
    pluginInfo.setName("Mentawai");
    pluginInfo.setId("<i>(native)</i>");
    pluginInfo.setDescription("<li>Mentawai supports integration with JRebel <a href=\"http://www.mentaframework.org/api/org/mentawai/core/ApplicationManager.html#setReloadable(boolean)\">natively</a>.</li>");
    pluginInfo.setCategory(PluginCategory.FRAMEWORK);
    return pluginInfo;
  }

  private static PluginInfo vaadin() {
    PluginInfoImpl pluginInfo = new PluginInfoImpl();
    pluginInfo.setName("Vaadin");
    pluginInfo.setId("<i>(native)</i>");
    pluginInfo.setDescription("<li>JRebel works out of the box with Vaadin framework. Read more <a href=\"http://talnolio.com/blog/jrebel-4-6-released-jrebel-for-vaadin-announced/\">here</a>.</li>");
    pluginInfo.setTestedVersions("6.7, 7");
    pluginInfo.setSupportedVersions("6.7.x, 7.x");
    pluginInfo.setCategory(PluginCategory.FRAMEWORK);
    return pluginInfo;
  }

  private static void printPluginInfo(PluginInfo pluginInfo) {
    System.out.println("<tr>");
    System.out.println("  <td><label class=\"fw\">" + stripPluginFromName(pluginInfo.getName()) + "</label></td>");
    System.out.println("  <td><div>" + pluginInfo.getId() + "</div></td>");
    System.out.println("  <td id=\"feature_cell\">");
    System.out.println("    <ul>");
    // Descriptions are printed verbatim inside the ul element, so each is expected to supply its
    // own li items.
    System.out.println("      " + pluginInfo.getDescription());
    System.out.println("    </ul>");
    System.out.println("  </td>");
    // A null version string prints as an empty cell.
    System.out.println("  <td>" + trim(pluginInfo.getTestedVersions()) + "</td>");
    System.out.println("  <td>" + trim(pluginInfo.getSupportedVersions()) + "</td>");
    System.out.println("</tr>");
  }

  private static String trim(String value) {
    return value != null ? value.trim() : "";
  }

  private static String stripPluginFromName(String name) {
    if (name.endsWith(" plugin") || name.endsWith(" Plugin")) {
      // Seven is the length of " plugin", so "Spring Plugin" prints as "Spring".
      return name.substring(0, name.length() - 7);
    }
    return name;
  }

  /**
   * The written file can be read back by loadAllInfos when it sits beside the jar under the
   * PLUGININFO_FILE name.
   */
  public static void storeAllInfos(Collection<PluginInfo> infos, File outputFile) {
    ObjectOutputStream out = null;
    try {
      out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
      out.writeObject(infos);
    } catch (IOException e) {
      log.error(e);
    } finally {
      IOUtils.closeQuietly(out);
    }
    // This message is logged even when the write failed and the error was only logged.
    log.info("Plugin info cache written to '" + outputFile + "'");
  }
}
