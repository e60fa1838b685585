package com.talnolio.jrebel.ide.jdev.config.spi;

import com.talnolio.jrebel.ide.jdev.config.util.ConfigurationUtil;
import com.talnolio.jrebel.ide.jdev.config.util.InvalidExternalAgentException;
import com.talnolio.jrebel.ide.jdev.preferences.RebelIdePreferences;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.ide.common.http.server.IDEPluginHttpServerHolder;

/**
 * The shared client's view of JDeveloper: the settings come from the IDE preferences (RebelIdePreferences).
 */
public class JDeveloperClientAdapter extends JRebelClientAdapter.DefaultClientAdapter {

  public static synchronized void init() throws Exception {
    instance = new JDeveloperClientAdapter();
    ConsoleLog.setConsole(JRebelConsole.getInstance());
    IDEPluginHttpServerHolder.getInstance().start();
  }

  @Override
  public JRebelClientSettings getClientSettings() {
    return new JDeveloperClientSettings();
  }

  private static class JDeveloperClientSettings extends JRebelClientSettings {

    @Override
    public Product getProduct() {
      return Product.JDEVELOPER;
    }

    @Override
    public String getIdeName() {
      return "jdeveloper";
    }

    @Override
    public String getCoreVersion() {
      try {
        return ConfigurationUtil.getConfiguredJRebel().getVersionString();
      } catch (InvalidExternalAgentException e) {
        return null;
      }
    }

    @Override
    public AgentSelection getAgentSelection() {
      return prefs().getAgentSelection() == com.talnolio.jrebel.ide.jdev.preferences.AgentSelection.OTHER
          ? AgentSelection.EXTERNAL : AgentSelection.EMBEDDED;
    }

    @Override
    public String getExternalAgentPath() {
      return prefs().getExternalJRebelJarPath();
    }

    private static RebelIdePreferences prefs() {
      return ConfigurationUtil.getRebelIdePreferences();
    }
  }
}
