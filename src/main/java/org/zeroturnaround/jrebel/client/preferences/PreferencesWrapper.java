package org.zeroturnaround.jrebel.client.preferences;

import com.talnolio.javarebel.conf.RebelFileLayout;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;

/**
 * The client's preferences: the shared store in the JRebel metadata directory.
 */
public class PreferencesWrapper extends PreferenceAdapterFactory {

  private static final PreferencesWrapper instance = new PreferencesWrapper();

  public static PreferencesWrapper getInstance() {
    return instance;
  }

  @Override
  public Preferences getPrefs() {
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
  }
}
