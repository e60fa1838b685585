/*
 * Picks the JRebel agent jar for the plugin: getConfiguredJRebel reads the agent choice from IDE
 * preferences, loading a user-given jar for OTHER and otherwise the jar shipped under the Oracle
 * home, whose location comes from a system property named by VersionSupport.
 */
package com.talnolio.jrebel.ide.jdev.config.util;

import com.talnolio.jrebel.ide.jdev.VersionSupport;
import com.talnolio.jrebel.ide.jdev.preferences.RebelIdePreferences;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;

import java.io.File;

import oracle.ide.config.Preferences;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingImpl;

public final class ConfigurationUtil {

  public static final String JREBEL_EXTENSION_ID = "com.talnolio.jrebel";

  /**
   * Builds a fresh licensing object on every call; nothing is cached.
   */
  public static JRebelLicensing getLicensing() {
    return new JRebelLicensingImpl();
  }

  public static JRebel getConfiguredJRebel(RebelIdePreferences rebelProperties) throws InvalidExternalAgentException {
    switch(rebelProperties.getAgentSelection()) {
      case OTHER:
        try {
          // Any exception from building the agent out of the configured path is wrapped into the
          // checked exception, with the path in its message.
          return new JRebel(new File(rebelProperties.getExternalJRebelJarPath()));
        } catch(Exception ex) {
          throw new InvalidExternalAgentException("Couldn't look up external agent on path " + rebelProperties.getExternalJRebelJarPath(), ex);
        }
      default:
        return getGriffinJRebelJar();
    }
  }

  public static JRebel getConfiguredJRebel() throws InvalidExternalAgentException {
    return getConfiguredJRebel(getRebelIdePreferences());
  }

  public static RebelIdePreferences getRebelIdePreferences() {
    Preferences preferences = Preferences.getPreferences();
    return RebelIdePreferences.getInstance(preferences);
  }

  /**
   * @return the instance of JRebel jar that is shipped with JDeveloper.
   */
  public static JRebel getGriffinJRebelJar() {
    // The home directory and the version's relative jar path are joined by plain string
    // concatenation with no separator added; an unset home throws IllegalStateException, which is
    // unchecked and not wrapped.
    return new JRebel(new File(getOracleHomeDir() + VersionSupport.getInstance().getGriffinJarPath()));
  }

  /**
   * @return the legacy agent: the same shipped jar, run as a plain java agent.
   */
  public static JRebel getLegacyJRebelJar() {
    return getGriffinJRebelJar();
  }

  private static String getOracleHomeDir() {
    String property =  VersionSupport.getInstance().getOracleHomeProperty();
    // trimToNull turns an unset, empty or whitespace-only property into null, so all three fail
    // the same way.
    String oracleHome = StringUtils.trimToNull(System.getProperty(property));
    if (oracleHome == null) {
      String errorMessage = "'" + property + "' system property not defined";
      JRebelConsole.getInstance().error(errorMessage);
      JRebelConsole.getInstance().openConsole();
      throw new IllegalStateException(errorMessage);
    }
    return oracleHome;
  }

}
