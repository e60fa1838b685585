/*
 * Saves a fixed set of environment properties as one JSON string in preferences and reads them
 * back. store keeps only the keys listed in PROPS_TO_STORE, writes them as JSON under
 * stats.stored.props, and writes startup-mode under its own key in the same transaction. load
 * parses that JSON and puts back startup-mode from its own key. If nothing has been stored, load
 * returns the listed keys with null values, minus the version and OS keys.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public class StatsPersister {

  /**
   * These keys both filter what store writes and seed the fallback map. The map is unmodifiable,
   * so getDefaultProperties copies it before removing entries.
   */
  private static final Map<String, Object> PROPS_TO_STORE = Collections.unmodifiableMap(getDefaultValues());

  private static final String KEY_STORED_PROPS = "stats.stored.props";

  private static Map<String, Object> getDefaultValues() {
    Map<String, Object> props = new LinkedHashMap<String, Object>();
    props.put("log.agent.level", null);
    props.put("native-agent", null);
    props.put("jrebel-core", null);
    props.put("jrebel-version", null);
    props.put("jvm.version", null);
    props.put("jvm.generation", null);
    props.put("jvm.vendor", null);
    props.put("jvm.bitness", null);
    props.put("jvm.name", null);
    props.put("jvm.version.runtime", null);
    props.put("os.name", null);
    props.put("os.arch", null);
    props.put("startup-mode", null);
    return props;
  }

  private final Preferences preferences;

  public StatsPersister(Preferences preferences) {
    this.preferences = preferences;
  }

  public void store(Map<String, Object> properties) {
    JSONObject store = new JSONObject();
    for (Map.Entry<String, Object> entry : properties.entrySet()) {
      if (PROPS_TO_STORE.containsKey(entry.getKey())) {
        store.put(entry.getKey(), entry.getValue());
      }
    }
    // Both values go in one transaction. String.valueOf turns an absent startup-mode into the text
    // "null".
    preferences.run(new PreferencesTransaction()
      .put(KEY_STORED_PROPS, store.toJSONString())
      .put("startup-mode", String.valueOf(properties.get("startup-mode"))));
  }

  public Map<String, Object> load() {
    PreferencesSnapshot snapshot = preferences.snapshot();
    String storedPropsJson = snapshot.get(KEY_STORED_PROPS);
    if (storedPropsJson != null) {
      // The stored value is a JSON object, so the parse yields a mutable map. The separately
      // stored startup-mode then overwrites any copy inside it, or becomes null if its key is
      // absent.
      Map<String, Object> map = (Map<String, Object>) JSONValue.parse(storedPropsJson);
      map.put("startup-mode", snapshot.get("startup-mode", null));
      return map;
    } else {
      return getDefaultProperties();
    }
  }

  private Map<String, Object> getDefaultProperties() {
    // The copy keeps insertion order: 13 null-valued keys minus the 4 removed below leaves 9.
    Map<String, Object> map = new LinkedHashMap<String, Object>(PROPS_TO_STORE);
    map.remove("jrebel-core");
    map.remove("jrebel-version");
    map.remove("os.name");
    map.remove("os.arch");
    return map;
  }

}
