/*
 * Summarises recorded remote sync durations for a report. storeSyncTime appends one duration to
 * the context's stats store, and getProps computes the mean, median and standard deviation of the
 * stored list. The interceptor from getMessagingCallback empties the store after a report is sent,
 * so each report describes only the syncs since the previous one.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.util.MathsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SyncTimer {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(SyncTimer.class);

    private static final String METRICS_KEY_REMOTE_SYNC_TIME_MEAN = "remote.sync-time.mean";
    private static final String METRICS_KEY_REMOTE_SYNC_TIME_STD_DEV = "remote.sync-time.std-dev";
    private static final String METRICS_KEY_REMOTE_SYNC_TIME_MEDIAN = "remote.sync-time.median";

    /**
     * Static, so callers need no SyncTimer instance; the samples belong to the given context's
     * stats store.
     */
    public static void storeSyncTime(RemotingContext serviceContext, long syncTimeMs) {
        serviceContext.getStatsStore().storeSyncTime(syncTimeMs);
    }

    Map<String, Object> getProps(RemotingContext serviceContext) {
        Map<String, Object> props = new HashMap<>();

        List<Long> syncTimes = serviceContext.getStatsStore().getSyncTimes();

        // With no samples the result is an empty map, so no statistic is ever computed from an
        // empty list.
        if (syncTimes.isEmpty()) {
            log.info("No synchronizations since last stats, skipping sending sync time stats");
            return props;
        }

        double meanValue = MathsUtil.getMean(syncTimes);
        // Each statistic goes through MathsUtil.roundTo100 and is then divided by 1000, which
        // turns the stored millisecond values into seconds for the report.
        double meanSeconds = MathsUtil.roundTo100(meanValue) / 1000D;
        props.put(METRICS_KEY_REMOTE_SYNC_TIME_MEAN, meanSeconds);

        double medianValue = MathsUtil.getMedian(syncTimes);
        double medianSeconds = MathsUtil.roundTo100(medianValue) / 1000D;
        props.put(METRICS_KEY_REMOTE_SYNC_TIME_MEDIAN, medianSeconds);

        double stdDev = MathsUtil.getStdDev(syncTimes);
        double stdDevSeconds = MathsUtil.roundTo100(stdDev) / 1000D;
        props.put(METRICS_KEY_REMOTE_SYNC_TIME_STD_DEV, stdDevSeconds);

        // Logs both the seconds that are sent and the raw millisecond values, so rounding effects
        // can be compared.
        log.trace("Sending mean {} ({}), median {} ({}), stdDev {} ({})", meanSeconds, meanValue, medianSeconds, medianValue, stdDevSeconds, stdDev);

        return props;
    }

    MessageInterceptor getMessagingCallback(final RemotingContext context) {
        return new AroundInterceptor() {
            @Override
            protected void afterSending(ReportMessage message) {
                log.trace("SyncTimer callback");
                // Clearing the store starts a new sample window, and getProps returns an empty map
                // until new syncs are stored.
                context.getStatsStore().cleanStats();
            }
        };
    }
}
