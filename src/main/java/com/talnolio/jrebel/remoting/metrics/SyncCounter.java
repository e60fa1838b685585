/*
 * Keeps remote-sync statistics in persistent preferences and turns them into report properties.
 * increaseSyncCount raises a per-report counter and a lifetime total and records the time of the
 * sync. getProps reads these values back for a report. The interceptor from getMessagingCallback
 * removes the per-report counter once a report has been sent, so that counter covers syncs since
 * the last report while the total keeps growing.
 */
package com.talnolio.jrebel.remoting.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SyncCounter {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(SyncCounter.class);

    private static final String PREF_SYNC_COUNT_TOTAL = "ide.remote.sync-count-total";
    private static final String PREF_SYNC_COUNT = "ide.remote.sync-count";
    private static final String PREF_LAST_SYNC_TIME = "ide.remote.last-sync-time";

    private static final String METRICS_KEY_REMOTE_LAST_SYNC_TIME = "remote.last-sync-time";
    private static final String METRICS_KEY_REMOTE_SYNC_COUNT_TOTAL = "remote.sync-count-total";
    private static final String METRICS_KEY_REMOTE_SYNC_COUNT = "remote.sync-count";

    /**
     * Reads one snapshot so both counters and the time come from a single view. A missing
     * preference counts as 0, which is the normal state right after the per-report counter has
     * been removed.
     */
    Map<String, Object> getProps() {
        Map<String, Object> props = new LinkedHashMap<>();
        PreferencesSnapshot preferences = prefs().snapshot();
        props.put(METRICS_KEY_REMOTE_SYNC_COUNT, preferences.getInt(PREF_SYNC_COUNT, 0));
        props.put(METRICS_KEY_REMOTE_SYNC_COUNT_TOTAL, preferences.getInt(PREF_SYNC_COUNT_TOTAL, 0));

        long prefLastSyncTime = preferences.getLong(PREF_LAST_SYNC_TIME, 0);
        // A stored time of 0 means no sync was ever recorded, so the last-sync key is left out
        // instead of being sent as a date at epoch zero.
        if (prefLastSyncTime > 0) {
            props.put(METRICS_KEY_REMOTE_LAST_SYNC_TIME, MetricsUtil.toMixPanelDateFormat(prefLastSyncTime));
        }
        return props;
    }

    MessageInterceptor getMessagingCallback() {
        return new AroundInterceptor() {
            @Override
            protected void afterSending(ReportMessage message) {
                log.trace("SyncCounter callback");
                // Removing the key works as a reset to zero because every reader defaults it to 0.
                // The total and the last-sync time stay as they are.
                prefs().remove(PREF_SYNC_COUNT);
            }
        };
    }

    /**
     * Writes the new values in one transaction from counts read just before. For example, counts
     * of 2 and 10 become 3 and 11. It also sets the startup mode to remote.
     */
    public void increaseSyncCount() {
        PreferencesSnapshot preferences = prefs().snapshot();
        PreferencesTransaction tx = new PreferencesTransaction();
        tx.putInt(PREF_SYNC_COUNT, preferences.getInt(PREF_SYNC_COUNT, 0) + 1);
        tx.putInt(PREF_SYNC_COUNT_TOTAL, preferences.getInt(PREF_SYNC_COUNT_TOTAL, 0) + 1);
        tx.putLong(PREF_LAST_SYNC_TIME, System.currentTimeMillis());
        tx.put("startup-mode", "remote");
        prefs().run(tx);
    }

    private Preferences prefs() {
        return PreferencesWrapper.getInstance().getPrefs();
    }

    int getTotalSyncCount() {
        return prefs().getInt(PREF_SYNC_COUNT_TOTAL, 0);
    }
}
