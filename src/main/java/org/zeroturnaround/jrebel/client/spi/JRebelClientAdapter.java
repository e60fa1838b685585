package org.zeroturnaround.jrebel.client.spi;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * What the shared client code asks of the IDE it runs in. Each IDE's {@code init()} sets {@link #instance};
 * until then (static loggers are made while {@code Log.init} loads classes) a default instance serves.
 */
public abstract class JRebelClientAdapter {

  protected static volatile JRebelClientAdapter instance;

  private static final JRebelClientAdapter DEFAULT = new DefaultClientAdapter();

  public static JRebelClientAdapter getInstance() {
    JRebelClientAdapter current = instance;
    return current != null ? current : DEFAULT;
  }

  public abstract Log getLogger(Class<?> klass);

  public abstract JRebelClientSettings getClientSettings();

  /** Saves the configuration to jrebel.properties off the calling thread. */
  public abstract void asyncSaveConfiguration(JRebelConfiguration config);

  /** @return false if the URL could not be opened */
  public abstract boolean openUrlInExternalBrowser(String urlString);

  public RuntimeException newException(String message) {
    return new RuntimeException(message);
  }

  /** The adapter that serves until an IDE sets its own; IDE adapters extend it for what they share. */
  public static class DefaultClientAdapter extends JRebelClientAdapter {

    @Override
    public Log getLogger(Class<?> klass) {
      return Log.getInstance(klass);
    }

    @Override
    public JRebelClientSettings getClientSettings() {
      return new JRebelClientSettings();
    }

    @Override
    public void asyncSaveConfiguration(final JRebelConfiguration config) {
      Thread thread = new Thread(new Runnable() {
        public void run() {
          config.save();
        }
      }, "jrebel-save-configuration");
      thread.setDaemon(true);
      thread.start();
    }

    @Override
    public boolean openUrlInExternalBrowser(String urlString) {
      try {
        org.zeroturnaround.jrebel.ide.common.utils.SystemUtils.browseLink(urlString);
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }
}
