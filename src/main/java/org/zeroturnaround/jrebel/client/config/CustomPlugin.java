/*
 * Pairs a plugin file with an enabled flag; initializeFromFile reads the file's plugin metadata
 * into info, which getLabel then uses for display.
 */
package org.zeroturnaround.jrebel.client.config;

import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class CustomPlugin {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CustomPlugin.class);

  public File file;
  public boolean enabled;
  
  public PluginInfo info;

  public CustomPlugin(File file, boolean enabled) {
    this.file = file;
    this.enabled = enabled;
  }

  /**
   * Returns true only when readInfo yields non-null info; any exception is logged and returns
   * false, and info keeps its earlier value.
   */
  public boolean initializeFromFile() {
    InputStream inStream = null;
    try {
      inStream = new FileInputStream(file);
      info = PluginUtil.readInfo(inStream, file.getName());
      return info != null;
    } catch (Exception e) {
      log.error(e);
    } finally {
      // Runs on every path, including when opening the file failed and inStream is still null.
      IOUtils.closeQuietly(inStream);
    }
    return false;
  }

  public PluginInfo getInfo() {
    return info;
  }

  /**
   * Prefers the name, then the id, and otherwise falls back to the file name.
   */
  public String getLabel() {
    if (info != null) {
      String name = info.getName();
      String id = info.getId();
      if (name != null) {
        return name;
      } else if (id != null) {
        return id;
      }
    }
    return file.getName();
  }
}
