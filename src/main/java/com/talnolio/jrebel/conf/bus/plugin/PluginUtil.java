/*
 * Reads plugin metadata either from a JRebel agent jar or from a single plugin jar. readAllInfos
 * walks the agent jar's plugins/ entries and builds each nested jar's info through readInfo. It
 * then applies the flags in plugins/plugin.properties through postProcess. readInfo buffers a jar
 * into a ZipClassLoader and takes the class name from the manifest's JavaRebel-Plugin attribute.
 * It then instantiates that class and copies its getters into a PluginInfoImpl. Failures surface
 * as IllegalArgumentException, which isJRebelPlugin turns into false and which readAllInfos
 * swallows per jar.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

public class PluginUtil {

  /**
   * Main manifest attribute that holds the fully qualified name of the plugin implementation
   * class.
   */
  private static final String MANIFEST_ATTRIBUTE_PLUGIN = "JavaRebel-Plugin";

  /**
   * Returns an empty Properties when the jar has no plugins/plugin.properties entry. If the entry
   * exists but cannot be parsed, loadProperties yields null, and that null is returned as is.
   */
  public static Properties readPluginProperties(File rebelJar) {
    if (rebelJar == null) {
      throw new IllegalArgumentException("jrebel.jar must be provided");
    }
    byte[] pluginPropertiesBytes = ZipUtil.unpackEntry(rebelJar, "plugins/plugin.properties");
    Properties result;
    if (pluginPropertiesBytes == null) {
      result = new Properties();
    } else {
      InputStream inStream = null;
      try {
        inStream = new ByteArrayInputStream(pluginPropertiesBytes);
        result = loadProperties(inStream);
      } finally {
        IOUtils.closeQuietly(inStream);
      }
    }
    return result;
  }

  /**
   * Returns one PluginInfo per readable jar under plugins/, in archive order. Only the prefix and
   * suffix are checked, so plugins/a/b.jar is included with jar name a/b.jar.
   */
  public static Collection<PluginInfo> readAllInfos(File rebelJar) {
    if (rebelJar == null) {
      throw new IllegalArgumentException("jrebel.jar must be provided");
    }
    final Collection<PluginInfo> result = new ArrayList<PluginInfo>();
    // A one-element array lets the anonymous callback pass the properties out. They are applied
    // only after iteration because the properties entry may come after the jars in the archive.
    final Properties[] props = new Properties[1];
    ZipUtil.iterate(rebelJar, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry entry) throws IOException {
        String name = entry.getName();
        if (name.startsWith("plugins/")) {
          if ("plugins/plugin.properties".equals(name)) {
            props[0] = loadProperties(in);
          } else if (name.endsWith(".jar")) {
            String jarName = name.substring("plugins/".length());
            try {
              // A null result marks a plugin built for Java 7, and such plugins are left out of
              // the list.
              PluginInfo info = readInfo(in, jarName);
              if (info != null) {
                result.add(info);
              }
            } catch (Throwable t) {
              // unreadable plugin jars are skipped
            }
          }
        }
      }
    });
    // postProcess does nothing when the properties entry was missing or failed to load.
    postProcess(result, props[0]);
    return result;
  }

  /**
   * Gives false when the file is null, is not a readable regular file, or makes readInfo throw,
   * which includes the case where the file is the agent jar itself.
   */
  public static boolean isJRebelPlugin(File file) throws Exception {
    if (file == null)
      return false;
    if (!file.isFile())
      return false;
    if (!file.canRead())
      return false;
    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(file));
      // The returned info is discarded, so this call serves only as a probe for whether the jar
      // loads as a plugin.
      readInfo(in, file.getName());
    } catch (IllegalArgumentException e) {
      return false;
    } catch (Throwable t) {
      return false;
    } finally {
      if (in != null) {
        try { in.close(); } catch (IOException e) { }
      }
    }
    return true;
  }

  /**
   * Reads the whole jar from the stream into memory, then loads and instantiates the plugin, so
   * the plugin's constructor runs. Returns null for classes rejected with a version 51.0 message.
   * Every other problem becomes an IllegalArgumentException. The caller owns and closes the
   * stream.
   */
  public static PluginInfo readInfo(InputStream in, String jarName) {
    // Calling findClass directly defines the plugin class from the jar's own bytes. Classes it
    // refers to resolve through loadClass, which asks this parent first, so Plugin is the same
    // interface PluginUtil sees.
    ZipClassLoader cl = new ZipClassLoader(in, PluginUtil.class.getClassLoader());
    InputStream manifest = cl.findResourceAsStream("META-INF/MANIFEST.MF");
    if (manifest == null) {
      throw new IllegalArgumentException("Could not find manifest");
    }
    String pluginClassName = getPluginClassNameFromManifest(manifest);
    Class<?> klass;
    try {
      klass = cl.findClass(pluginClassName);
    } catch (UnsupportedClassVersionError e) {
      // plugins compiled for Java 7 are skipped
      if (e.getMessage().contains("Unsupported major.minor version 51.0")) {
        return null;
      }
      throw new IllegalArgumentException("Could not load plugin class '" + pluginClassName + "'", e);
    } catch (Throwable t) {
      throw new IllegalArgumentException("Could not load plugin class '" + pluginClassName + "'", t);
    }
    // This check holds only because Plugin resolves through the shared parent loader rather than
    // from the jar's bytes.
    if (!Plugin.class.isAssignableFrom(klass))
      throw new IllegalArgumentException("Plugin class '" + pluginClassName + "' does not implement " + Plugin.class);
    Object instance;
    try {
      // newInstance needs an accessible no-argument constructor, and anything thrown by the
      // constructor is wrapped here.
      instance = klass.newInstance();
    } catch (Throwable t) {
      throw new IllegalArgumentException("Could not create instance of plugin class '" + pluginClassName + "'", t);
    }
    Plugin plugin = (Plugin) instance;
    PluginInfoImpl info = new PluginInfoImpl();
    info.setJarName(jarName);
    info.setClassName(pluginClassName);
    readInfo(plugin, info);
    return info;
  }

  /**
   * The agent jar is rejected by its Implementation-Title before the plugin attribute is looked
   * up, so passing the agent gives a specific error message.
   */
  private static String getPluginClassNameFromManifest(InputStream in) {
    Manifest mf = readManifest(in);
    Attributes attrs = mf.getMainAttributes();
    if (attrs == null) {
      throw new IllegalArgumentException("Main attributes not found in manifest");
    }
    String implementationTitle = attrs.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
    if ("JRebel".equals(implementationTitle)) {
      throw new IllegalArgumentException("JRebel agent provided instead of plugin");
    }
    String pluginClassName = attrs.getValue(MANIFEST_ATTRIBUTE_PLUGIN);
    if (pluginClassName == null) {
      throw new IllegalArgumentException("Attribute '" + MANIFEST_ATTRIBUTE_PLUGIN + "' not found in manifest");
    }
    return pluginClassName;
  }

  /**
   * The stream is closed whether or not parsing succeeds, and an IOException becomes an
   * IllegalArgumentException.
   */
  private static Manifest readManifest(InputStream in) {
    try {
      return new Manifest(in);
    } catch (IOException e) {
      throw new IllegalArgumentException("Could not read manifest from", e);
    } finally {
      try { in.close(); } catch (IOException e) { }
    }
  }

  /**
   * Only the id is required. An AbstractMethodError means the loaded class lacks an implementation
   * of that Plugin method, so each optional getter is guarded separately and a missing one leaves
   * its field unset.
   */
  private static void readInfo(Plugin plugin, PluginInfoImpl info) {
    try {
      String id = plugin.getId();
      if (id == null)
        throw new IllegalArgumentException("Plugin have no ID");
      info.setId(id);
    } catch (AbstractMethodError e) {
      throw new IllegalArgumentException("Plugin class does not have a getId() method");
    }
    try {
      info.setName(plugin.getName());
    } catch (AbstractMethodError e) {
      // Can't really do anything
    }
    try {
      info.setDescription(plugin.getDescription());
    } catch (AbstractMethodError e) {
      // Can't really do anything
    }
    try {
      info.setAuthor(plugin.getAuthor());
    } catch (AbstractMethodError e) {
      // Can't really do anything
    }
    try {
      info.setWebsite(plugin.getWebsite());
    } catch (AbstractMethodError e) {
      // Can't really do anything
    }
    try {
      info.setSupportedVersions(plugin.getSupportedVersions());
    } catch (AbstractMethodError e) {
      // Can't really do anything
    }
    try {
      info.setTestedVersions(plugin.getTestedVersions());
    } catch (AbstractMethodError e) {
      // Can't really do anything
    }
  }

  /**
   * Applies the space-separated flags stored under each plugin's id. For example, "false core
   * framework" sets enabled-by-default to false, core to true and the category to FRAMEWORK. If
   * both true and false appear, false wins because it is applied second. Any exception silently
   * stops processing of the remaining plugins.
   */
  private static void postProcess(Collection<PluginInfo> infos, Properties props) {
    if (props == null)
      return;
    try {
      for (Iterator<PluginInfo> iter = infos.iterator(); iter.hasNext();) {
        // The cast holds because readInfo is the only source of these entries and always builds a
        // PluginInfoImpl.
        PluginInfoImpl info = (PluginInfoImpl) iter.next();
        String value = props.getProperty(info.getId());
        if (value != null) {
          String[] tokens = value.split(" ");
          // The HashSet drops duplicate tokens and has no defined order.
          Set<String> values = new HashSet<String>(Arrays.asList(tokens));
          // remove legacy
          values.remove("lr-disable");
          values.remove("lr-disabled");
          // parse enabled
          if (values.remove("true")) {
            info.setEnabledByDefault(true);
          }
          if (values.remove("false")) {
            info.setEnabledByDefault(false);
          }
          // parse core
          if (values.remove("core")) {
            info.setCorePlugin(true);
          }
          // parse category
          if (values.size() > 0) {
            String s = values.iterator().next();
            Item category = parseCategory(s);
            if (category != null) {
              info.setCategory(category);
            } else {
              System.out.println("WARNING: got unknown category for " + info.getJarName() + " plugin. Category=" + s);
            }
          }
          // remove lr-only plugins from the list
          if (values.remove("lr-only")) {
            // Removing through the iterator avoids a ConcurrentModificationException during the
            // loop.
            iter.remove();
          }
        }
      }
    } catch (Throwable t) {
      // ignored
    }
  }

  /**
   * Matches case-sensitively against the ids server, framework and misc, and returns null for
   * anything else.
   */
  private static Item parseCategory(String str) {
    Item[] categories = {PluginCategory.SERVER, PluginCategory.FRAMEWORK, PluginCategory.MISC};
    for (int i = 0; i < categories.length; i++) {
      Item item = categories[i];
      if (item.getId().equals(str))
        return item;
    }
    return null;
  }

  /**
   * Returns null on any failure rather than throwing, and it leaves the stream open.
   */
  private static Properties loadProperties(InputStream is) {
    Properties result = null;
    try {
      Properties props = new Properties();
      props.load(is);
      result = props;
    } catch (Throwable t) {
      // ignored, null is returned
    }
    return result;
  }
}
