/*
 * Translates the JSON reported by a remote server into metric properties with local names. get
 * asks the RemoteMetricsSource for its JSON and hands it to extractFromJsonObject. That method
 * walks a fixed list of source-to-target key pairs and copies each non-null value under its target
 * name. Keys that are not in the list are dropped.
 */
package com.talnolio.jrebel.remoting.metrics.provider;

import com.talnolio.jrebel.remoting.metrics.provider.source.RemoteMetricsSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.zeroturnaround.bundled.org.apache.commons.lang3.tuple.Pair;

public class RemoteServerMetricsProvider implements AdditionalMetricsPropertiesProvider {

    /**
     * Built once when the class loads. The order of the pairs matters because several source keys
     * share one target.
     */
    private static List<Pair<String, String>> REMOTE_STATS_KEY_MAPPING = createRemoteStatsKeyMapping();

    private final RemoteMetricsSource metricsSource;

    public RemoteServerMetricsProvider(RemoteMetricsSource metricsSource) {
        this.metricsSource = metricsSource;
    }

    @Override
    public Map<String, Object> get() {

        JSONObject json = metricsSource.getSourceJson();

        if (json != null) {
            return extractFromJsonObject(json);
        }

        // Without source JSON, the result is an empty map that cannot be modified.
        return Collections.emptyMap();
    }

    @NotNull
    public static Map<String, Object> extractFromJsonObject(JSONObject object) {
        Map<String, Object> values = new HashMap<>();

        for (Pair<String, String> pair : REMOTE_STATS_KEY_MAPPING) {
            Object value = object.get(pair.getLeft());
            // An absent key and an explicit JSON null both read as null here, so neither produces
            // a property.
            if (value != null) {
                values.put(pair.getRight(), value);
            }
        }
        return values;
    }

    private static List<Pair<String, String>> createRemoteStatsKeyMapping() {
        List<Pair<String, String>> mapping = new ArrayList<>();

        for (String key : new String[]{
            "app-server",
            "app-server-version",
            "jrebel-core",
            "jrebel-version",
            "jvm.bitness",
            "jvm.generation",
            "jvm.vendor",
            "jvm.version",
            "os.name",
            "os.arch"
        }) {
            // Each listed key is reported under the same name with "r." in front, e.g.
            // "jvm.version" becomes "r.jvm.version".
            mapping.add(Pair.of(key, "r." + key));
        }
        // These dashed aliases come after the dotted keys that share their targets. When the JSON
        // has both "os.name" and "os-name", the later put wins, so the "os-name" value is reported
        // as "r.os.name".
        mapping.add(Pair.of("os-name", "r.os.name"));
        mapping.add(Pair.of("jvm-vendor", "r.jvm.vendor"));
        mapping.add(Pair.of("jvm-generation", "r.jvm.generation"));
        mapping.add(Pair.of("jvm-version", "r.jvm.version"));

        mapping.add(Pair.of("guid", "remote-installation-guid"));

        //Cloud keys don't have r. prefix
        for (String key : new String[]{
            "remote.docker",
            "remote.vagrant",
            "paas.cloud-foundry",
            "paas.hana-cloud",
            "paas.openshift",
        }) {
            // Mapping these keys to themselves still limits the output to the listed keys.
            mapping.add(Pair.of(key, key));
        }

        return mapping;
    }
}
