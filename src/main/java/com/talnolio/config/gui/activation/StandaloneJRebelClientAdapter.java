/*
 * Standalone adapter for the JRebel client. Loading the class sets up debug-level file logging in
 * jrebel-config.log beside the jar, or inside the classes directory. init installs one shared
 * instance. The client settings describe a standalone environment, using Config.jrebelClient for
 * the core type and version. Configuration saving does nothing, and a failure to open a URL is
 * reported as false.
 */
package com.talnolio.config.gui.activation;

import com.talnolio.config.Config;
import com.talnolio.jrebel.ide.common.CoreType;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

/**
 * Standalone-specific implementation of {@link JRebelClientAdapter} for this activation GUI
 *
 */
public class StandaloneJRebelClientAdapter extends JRebelClientAdapter {

  /**
   * Static initializer to make sure logging is set up correctly.
   */
  static {

    try {
      // A jar location is replaced by its parent directory; a classes directory is used as is.
      File jarLoc = new File(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      if (!jarLoc.isDirectory()) {
        jarLoc = jarLoc.getParentFile();
      }
      File logFile = new File(jarLoc, "jrebel-config.log");
      if (!logFile.exists()) {
        logFile.createNewFile();
      }
      Log.standaloneInit(logFile, Log.LogLevel.DEBUG);
      JRebelClientAdapter.getInstance().getLogger(StandaloneJRebelClientAdapter.class).info("\n\nStarting session: {}", new Date());
    } catch (Exception e) {
      // Any setup failure is printed to standard error, and the class still loads.
      e.printStackTrace();
    }
  }

  /**
   * Synchronized with a null check, so repeated calls keep the first instance.
   */
  public static synchronized void init() {
    if (instance == null) {
      instance = new StandaloneJRebelClientAdapter();
    }
  }

  /*
   * No reason to store configuration here
   */
  @Override
  public void asyncSaveConfiguration(JRebelConfiguration config) {
  }

  @Override
  public Log getLogger(Class<?> klass) {
    return Log.getInstance(klass);
  }

  @Override
  public JRebelClientSettings getClientSettings() {
    return new JRebelClientSettings() {
      @Override
      public CoreType getCoreType() {
        // An implementation named "griffin" maps to JREBEL6, anything else to LEGACY;
        // Config.jrebelClient must already be set.
        return "griffin".equals(Config.jrebelClient.getJRebelJar().getJRebelImplementation())? CoreType.JREBEL6 : CoreType.LEGACY;
      }

      @Override
      public String getCoreVersion() {
        return Config.jrebelClient.getVersionString();
      }

      @Override
      public String getProperty(String key) {
        if ("rebel.env.ide".equals(key)) {
          return "standalone";
        } else if ("rebel.version".equals(key)) {
          return Config.jrebelClient.getVersionString();
        } else {
          // Keys other than the two handled above fall back to the default settings.
          return super.getProperty(key);
        }
      }
    };
  }

  @Override
  public boolean openUrlInExternalBrowser(String urlString) {
    try {
      // Only an IOException is turned into false; other exceptions propagate to the caller.
      SystemUtils.browseLink(urlString);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
