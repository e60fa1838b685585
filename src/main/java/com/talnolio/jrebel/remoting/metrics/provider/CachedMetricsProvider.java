/*
 * Stores the properties of another provider in preferences under a common prefix and serves them
 * back for up to seven days. updateCacheValues fetches fresh values and writes the entries, a JSON
 * list of their keys and a timestamp in one transaction. get returns the cached values unless the
 * timestamp is missing or older than the timeout, and it uses the key list to find the entries.
 * shouldUpdate depends on a static counter, so once any instance in this class loader has stored
 * values, every instance reports that no update is needed.
 */
package com.talnolio.jrebel.remoting.metrics.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Serves metrics properties from a persistent preferences cache that is filled from another
 * {@link AdditionalMetricsPropertiesProvider}.
 */
public class CachedMetricsProvider implements AdditionalMetricsPropertiesProvider {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(CachedMetricsProvider.class);

    private static final String REMOTE_METRICS_CACHE_PREFIX = "remote-metrics-cache.";

    /**
     * The timestamp and key list live under the same prefix as the cached values themselves.
     */
    static final String REMOTE_METRICS_CACHE_TIMESTAMP_KEY = prefix("cache_timestamp");

    static final String REMOTE_METRICS_CACHED_KEYS_LIST_KEY = prefix("cached_keys");

    /**
     * Seven days in milliseconds is 604,800,000, which fits in an int.
     */
    private final static int REMOTE_METRICS_CACHE_TIMEOUT = (int) TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);

    final static AtomicInteger totalUpdatesCounter = new AtomicInteger(0);

    private final Preferences prefs;

    public CachedMetricsProvider(Preferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public Map<String, Object> get() {

        Map<String, Object> cachedValues = new HashMap<>();

        if (isCacheStale()) {
            log.info("Cache is stale, not using.");
        } else {
            List<String> keys = readCachedKeys();

            for (String key : keys) {
                // Entries missing from preferences are skipped. Values come back as parsed JSON,
                // so their types can differ from those stored; for example, an Integer returns as
                // a Long.
                String jsonValue = prefs.get(CachedMetricsProvider.prefix(key));
                if (jsonValue != null) {
                    cachedValues.put(key, JSONValue.parse(jsonValue));
                }
            }

            log.trace("Read values from cache: {}", cachedValues);
        }

        return cachedValues;
    }

    public boolean updateCacheValues(AdditionalMetricsPropertiesProvider additionalMetricsPropertiesProvider) {

        // The timestamp is taken before calling the source, so a slow source makes the cache look
        // slightly older, never newer.
        long timestamp = System.currentTimeMillis();
        Map<String, Object> values = additionalMetricsPropertiesProvider.get();
        // An empty result leaves the cache, the timestamp and the counter untouched. An
        // unavailable source therefore does not wipe cached data, and shouldUpdate keeps returning
        // true.
        if (!values.isEmpty()) {
            // The previous key list is read so that those entries can be removed; otherwise keys
            // the source no longer returns would stay in the cache.
            List<String> keys = readCachedKeys();

            PreferencesTransaction tx = new PreferencesTransaction();
            for (String key : keys) {
                tx.remove(CachedMetricsProvider.prefix(key));
            }

            for (String key : values.keySet()) {
                tx.put(CachedMetricsProvider.prefix(key), JSONValue.toJSONString(values.get(key)));
            }

            writeCachedKeys(values.keySet(), tx);

            tx.putLong(REMOTE_METRICS_CACHE_TIMESTAMP_KEY, timestamp);

            prefs.run(tx);

            log.trace("Updated cached values from {}", values);
            totalUpdatesCounter.incrementAndGet();

            return true;
        } else {
            log.trace("Cache not update as no values were provided {}", values);
            return false;
        }
    }

    public boolean shouldUpdate() {
        return totalUpdatesCounter.get() == 0;
    }

    boolean isCacheStale() {

        long now = System.currentTimeMillis();

        long cacheTimestamp = getTimestamp();

        // A timestamp of 0 means the cache was never written. For example, if it was written 8
        // days ago, now minus the timestamp is about 691,200,000, which exceeds 604,800,000, so
        // the cache is stale.
        return cacheTimestamp == 0 || now - cacheTimestamp > REMOTE_METRICS_CACHE_TIMEOUT;
    }

    static String prefix(String key) {
        return REMOTE_METRICS_CACHE_PREFIX + key;
    }

    private long getTimestamp() {
        return prefs.getLong(REMOTE_METRICS_CACHE_TIMESTAMP_KEY, 0L);
    }

    private List<String> readCachedKeys() {
        List<String> keys = new ArrayList<>();
        if (prefs.containsKey(REMOTE_METRICS_CACHED_KEYS_LIST_KEY)) {
            // Content that is not a JSON array, and any items that are not strings, are ignored.
            // The result is fewer or no keys rather than an error.
            Object array = JSONValue.parse(prefs.get(REMOTE_METRICS_CACHED_KEYS_LIST_KEY));
            if (array instanceof JSONArray) {
                for (Object item : (JSONArray) array) {
                    if (item instanceof String) {
                        keys.add((String) item);
                    }
                }
            }
        }
        return keys;
    }

    private void writeCachedKeys(Set<String> keys, PreferencesTransaction tx) {
        tx.put(REMOTE_METRICS_CACHED_KEYS_LIST_KEY, JSONArray.toJSONString(new ArrayList<>(keys)));
    }
}
