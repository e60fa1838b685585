package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.reporting.PreferencesReaderUtil;

public class SpringStatsListener implements StatisticsCollector.BulkItemAddedListener {
  private static final String SINGLETON_COUNT_KEY = "frameworks.spring-beans.count-singleton";
  private static final String SINGLETON_RELOAD_KEY = "frameworks.spring-beans.count-singleton-reloaded";
  private static final String SINGLETON_RECONFIGURED_KEY = "frameworks.spring-beans.count-singleton-reconfigured";

  private static final String NON_SINGLETON_COUNT_KEY = "frameworks.spring-beans.count-non-singleton";
  private static final String NON_SINGLETON_RELOAD_KEY = "frameworks.spring-beans.count-non-singleton-reloaded";
  private static final String NON_SINGLETON_RECONFIGURED_KEY = "frameworks.spring-beans.count-non-singleton-reconfigured";

  private static final String REGISTER_BEAN_KEY = "frameworks.spring-beans.count-registerBean";
  private static final String REGISTER_ROUTE_KEY = "frameworks.spring-webflux.count-RouterFunctions-route";

  private static final Logger log = LoggerFactory.getLogger("Metrics-Spring");

  private final Preferences prefs;

  public SpringStatsListener(Preferences prefs) {
    this.prefs = prefs;
  }

  @Override
  public void itemAdded(String key, String value) {
    itemsAdded(Collections.singletonMap(key, value));
  }

  @Override
  public void itemsAdded(Map<String, String> items) {
    for (int attempt = 0; attempt < 2; attempt++) {
      PreferencesSnapshot snapshot = prefs.snapshot();
      try {
        PreferencesTransaction tx = new PreferencesTransaction();
        for (Map.Entry<String, String> entry : items.entrySet()) {
          String key = entry.getKey();
          String updated = entry.getValue();
          String current = snapshot.get(key);

          if (!key.startsWith("frameworks.spring-")) {
            log.error("Invalid key in SpringStatsListener: " + key + " with value: " + updated);
            return;
          }

          if (key.equals(SINGLETON_COUNT_KEY) || key.equals(NON_SINGLETON_COUNT_KEY)) {
            // bean counts keep the largest value seen, other keys are summed
            tx.put(key, current, max(current, updated));
          } else {
            tx.put(key, current, add(current, updated));
          }
        }

        prefs.run(tx);
        return;
      } catch (PreferencesTransaction.TransactionAbortedException e) {
        log.debug("retrying spring stats update (concurrent modification)");
      }
    }
  }

  private String max(String old, String updated) {
    if (old == null) {
      return updated;
    }

    return String.valueOf(Math.max(Integer.parseInt(old), Integer.parseInt(updated)));
  }

  private String add(String old, String value) {
    if (old == null) {
      return value;
    }

    return String.valueOf(Integer.parseInt(old) + Integer.parseInt(value));
  }

  @Override
  public String getType() {
    return "spring-metrics";
  }

  public static List<String> getRemovableProperties() {
    return Arrays.asList(
        SINGLETON_COUNT_KEY,
        SINGLETON_RELOAD_KEY,
        SINGLETON_RECONFIGURED_KEY,

        NON_SINGLETON_COUNT_KEY,
        NON_SINGLETON_RELOAD_KEY,
        NON_SINGLETON_RECONFIGURED_KEY,

        REGISTER_BEAN_KEY,
        REGISTER_ROUTE_KEY);
  }

  public static Map<String, String> getSpringStats(PreferencesSnapshot preferences) {
    HashMap<String, String> map = new HashMap<String, String>();
    PreferencesReaderUtil.fillMapIfAnyPresent(map, preferences,
        SINGLETON_COUNT_KEY,
        SINGLETON_RELOAD_KEY,
        SINGLETON_RECONFIGURED_KEY,

        NON_SINGLETON_COUNT_KEY,
        NON_SINGLETON_RELOAD_KEY,
        NON_SINGLETON_RECONFIGURED_KEY,

        REGISTER_BEAN_KEY,
        REGISTER_ROUTE_KEY);
    return map;
  }
}
