/*
 * Minimal client adapter that logs to standard output, returns default settings and declines to
 * save configuration or open URLs; init or initIfMissing installs it as the shared instance.
 */
package org.zeroturnaround.jrebel.client.spi;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.logger.SystemOutLogger;

public class SimpleJRebelClientAdapter extends JRebelClientAdapter {
  private static final Log sysoutLogger = new SystemOutLogger(false);
  
  public static void init() {
    instance = new SimpleJRebelClientAdapter();
  }
  
  /**
   * Replaces an unset or different-type adapter, so repeated calls keep one instance.
   */
  public static SimpleJRebelClientAdapter initIfMissing() {
    if (!(instance instanceof SimpleJRebelClientAdapter)) {
      init();
    }
    return (SimpleJRebelClientAdapter)instance;
  }
  
  @Override
  public void asyncSaveConfiguration(JRebelConfiguration config) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public JRebelClientSettings getClientSettings() {
    // A new object on every call, so changes made to it are not retained.
    return new JRebelClientSettings();
  }
  
  @Override
  public Log getLogger(Class<?> klass) {
    // All classes share this one logger whatever klass is.
    return sysoutLogger;
  }
  
  @Override
  public boolean openUrlInExternalBrowser(String urlString) {
    return false;
  }
}
