/*
 * Records which JVM languages have been seen loading. Each distinct "loaded" value is logged once
 * and used directly as a preference key set to "true". Static helpers expose the six language
 * keys, as a list for removal and as a map read from a snapshot.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.PreferencesReaderUtil;

public class JVMLanguageStatsListener implements StatisticsCollector.ItemAddedListener {

  private static final Logger log = LoggerFactory.getLogger("Metrics");

  public static final String TYPE = "jvm-language-metrics";

  public static final String RELOAD_KEY = "loaded";

  private static final String KOTLIN = "languages.kotlin";
  private static final String SCALA = "languages.scala";
  private static final String JAVA = "languages.java";
  private static final String GROOVY = "languages.groovy";
  private static final String JRUBY = "languages.jruby";
  private static final String CLOJURE = "languages.clojure";

  // For faster deduplication
  private Set<String> localCache = new HashSet<String>();

  /**
   * Written to on the first sighting of each value.
   */
  private Preferences prefs;

  public JVMLanguageStatsListener(Preferences prefs) {
    this.prefs = prefs;
  }

  @Override
  public void itemAdded(String key, String value) {
    // Set.add returns false for a value already seen by this instance, so a repeated
    // "languages.scala" event neither logs nor writes again. The value itself becomes the key, so
    // only the six languages.* names are read back by getJvmLangStats.
    if (RELOAD_KEY.equals(key) && localCache.add(value)) {
      log.info("JVM language: " + value + " detected.");
      prefs.put(value, "true");
    }
  }

  @Override
  public String getType() {
    return TYPE;
  }

  /**
   * Returns the same six keys that getJvmLangStats reads.
   */
  public static List<String> getRemovableProperties() {
    return Arrays.asList(KOTLIN, JAVA, GROOVY, CLOJURE, SCALA, JRUBY);
  }

  public static Map<String, String> getJvmLangStats(PreferencesSnapshot preferences) {
    Map<String, String> map = new HashMap<String, String>();

    // Reads the six language keys from the given snapshot rather than from the live preferences.
    PreferencesReaderUtil.fillMapIfAnyPresent(map, preferences, KOTLIN, JAVA, GROOVY, CLOJURE, SCALA, JRUBY);

    return map;
  }
}
