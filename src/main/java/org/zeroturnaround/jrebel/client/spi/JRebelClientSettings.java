package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.http.ProxyProvider;
import com.talnolio.http.proxy.PreferencesAuthProvider;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.CoreType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;

import org.zeroturnaround.bundled.org.apache.http.HttpHost;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.http.JVMProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.javarebel.preferences.PreferenceConverter;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction.TransactionAbortedException;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * What the client needs to know about the IDE it runs in. The defaults read the JRebel configuration;
 * an IDE's adapter overrides what its own settings answer.
 */
public class JRebelClientSettings {

  public enum AgentSelection {
    EMBEDDED,
    EXTERNAL
  }

  private static final String RECENT_INSTALLED_VERSION = "ide.plugin.recent-installed-version";
  private static final String NEWEST_INSTALLED_VERSION = "ide.plugin.newest-installed-version";

  public Product getProduct() {
    return null;
  }

  public String getIdeName() {
    return getProperty("rebel.env.ide");
  }

  public String getIdePluginVersion() {
    return null;
  }

  public CoreType getCoreType() {
    return CoreType.JREBEL6;
  }

  public String getCoreVersion() {
    return null;
  }

  public AgentSelection getAgentSelection() {
    return AgentSelection.EMBEDDED;
  }

  /** Path of the jrebel.jar chosen by the user when the agent selection is EXTERNAL. */
  public String getExternalAgentPath() {
    return null;
  }

  public String getProperty(String key) {
    return RebelConf.getProperty(key);
  }

  public File getIdeTempFolder() {
    return JRebelConfiguration.getDefault().getTempDirectory();
  }

  public boolean isNotificationsEnabled() {
    return true;
  }

  public boolean isConsoleLogEnabled() {
    return JRebelConfiguration.getDefault().consoleLogging().getValue();
  }

  public ProxySettings getProxyFor(URL url) {
    return new JVMProxyProvider().getProxyFor(url);
  }

  /** The proxy the IDE connects through: that of {@link #getProxyFor}, with the proxy credentials kept in the preferences. */
  public ProxyProvider getProxyProvider() {
    return new ProxyProvider() {
      @Override
      public HttpHost getProxyFor(URI destination) {
        try {
          ProxySettings proxy = JRebelClientSettings.this.getProxyFor(destination.toURL());
          return proxy == null ? null : new HttpHost(proxy.proxyHost, proxy.proxyPort);
        } catch (MalformedURLException e) {
          return null;
        }
      }

      @Override
      public PasswordAuthentication getAuthenticationFor(HttpHost proxy) {
        return new PreferencesAuthProvider().getAuthenticationFor(proxy);
      }
    };
  }

  @Override
  public String toString() {
    return getClass().getName() + "[product=" + getProduct() + ", ide=" + getIdeName() + ", plugin=" + getIdePluginVersion() + "]";
  }

  /** Records the time the plug-in first ran, unless it is already recorded. */
  public static void setFirstInstallTimestamp() {
    try {
      prefs().run(new PreferencesTransaction()
          .putBytes(FirstReloadUtil.JREBEL_INSTALL_TIMESTAMP, null, PreferenceConverter.encodeLong(System.currentTimeMillis())));
    } catch (TransactionAbortedException e) {
      // already recorded
    }
  }

  /** @return the first install time in milliseconds, null if the plug-in never recorded it */
  public static Long getFirstInstallTimestamp() {
    long value = prefs().getLong(FirstReloadUtil.JREBEL_INSTALL_TIMESTAMP, -1L);
    return value == -1L ? null : value;
  }

  public static void setIdeRecentInstalledVersion(Version version) {
    prefs().put(RECENT_INSTALLED_VERSION, version.toString());
  }

  public static Version getIdeNewestInstalledVersion() {
    String value = prefs().get(NEWEST_INSTALLED_VERSION);
    return value == null ? null : new Version(value);
  }

  public static void setIdeNewestInstalledVersion(Version version) {
    prefs().put(NEWEST_INSTALLED_VERSION, version.toString());
  }

  private static Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }
}
