/*
 * Wraps the IDE-wide preference storage and exposes typed getters and setters for a few plugin
 * settings: external jar path, enabled flag, debugger support, agent selection and a seen-version
 * number. getInstance adapts a PropertyStorage through JDeveloperStorageAdapter. Each instance
 * keeps only that wrapped storage and reads or writes it on every call, with no caching of its
 * own.
 */
package com.talnolio.jrebel.ide.jdev.preferences;

import com.talnolio.jrebel.ide.jdev.storage.JDeveloperStorageAdapter;
import com.talnolio.jrebel.ide.jdev.storage.PropertyStorageBackedStorage;

import oracle.javatools.data.PropertyStorage;

public class RebelIdePreferences
{
  private static final String JREBEL_JAR_PATH = "JREBEL_JAR_PATH";
  private static final String JREBEL_ENABLED = "JREBEL_ENABLED";
  private static final String AGENT_SELECTION = "JREBEL_AGENT_SELECTION";
  private static final String ENABLE_DEBUGGER_SUPPORT = "ENABLE_DEBUGGER_SUPPORT";
  private static final String WHATS_NEW_SEEN_VERSION = "WHATS_NEW_SEEN_VERSION";
  private final PropertyStorageBackedStorage storage;

  public RebelIdePreferences(PropertyStorageBackedStorage storage)
  {
    this.storage = storage;
  }

  /**
   * Builds a new wrapper on each call rather than handing out a shared instance, so any shared
   * state lives in the storage, not here.
   */
  public static RebelIdePreferences getInstance(PropertyStorage storage) {
    return new RebelIdePreferences(JDeveloperStorageAdapter.getIdePreferencesStorage(storage));
  }

  /**
   * An unset path comes back as an empty string, not null, so callers test for emptiness rather
   * than null.
   */
  public String getExternalJRebelJarPath() {
    return this.storage.getStringOrSetDefault("JREBEL_JAR_PATH", "");
  }

  public void setExternalJRebelJarPath(String jrebelJarPath) {
    this.storage.setString("JREBEL_JAR_PATH", jrebelJarPath);
  }

  public boolean isJrebelEnabled() {
    // Defaults to true, so the feature counts as enabled until the user switches it off.
    return this.storage.getBooleanOrSetDefault("JREBEL_ENABLED", true);
  }

  public void setJrebelEnabled(boolean jrebelEnabled) {
    this.storage.setBoolean("JREBEL_ENABLED", jrebelEnabled);
  }

  public boolean isEnableDebuggerSupport() {
    return this.storage.getBooleanOrSetDefault("ENABLE_DEBUGGER_SUPPORT", true);
  }

  public void setEnableDebuggerSupport(boolean enableDebuggerSupport) {
    this.storage.setBoolean("ENABLE_DEBUGGER_SUPPORT", enableDebuggerSupport);
  }

  public AgentSelection getAgentSelection() {
    // Stores and reads the selection's name field rather than the object itself; toSelection maps
    // the text back, and GRIFFIN's name is the default when nothing is stored.
    String selectionName = this.storage.getStringOrSetDefault("JREBEL_AGENT_SELECTION", AgentSelection.GRIFFIN.name);
    return AgentSelection.toSelection(selectionName);
  }

  public void setAgentSelection(AgentSelection selection) {
    // Writes the same name field that getAgentSelection passes to toSelection, so the two must
    // stay in step.
    this.storage.setString("JREBEL_AGENT_SELECTION", selection.name);
  }

  public int getWhatsNewSeenVersion() {
    // Returns 0 when the key has never been written.
    return this.storage.getProperty("WHATS_NEW_SEEN_VERSION", 0);
  }

  public void setWhatsNewSeenVersion(int version) {
    this.storage.setProperty("WHATS_NEW_SEEN_VERSION", version);
  }
}
