package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;

import java.util.Calendar;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * Licensing state kept in the preferences of the metadata dir: the offline lease, keep-offline,
 * the activation time and the end of the last evaluation license.
 */
final class OfflineStorage {
  private static final String OFFLINE_LEASE = "licensing.ls.offline-lease";
  private static final String KEEP_OFFLINE = "licensing.ls.keep-offline";
  private static final String BULK_STATISTICS = "license-server.bulk-stats";
  private static final String ACTIVATION_TIMESTAMP = "licensing.activation-timestamp";
  private static final String TRIAL_END = "licensing.trial-end";

  static void init() {
    prefs();
  }

  static Preferences prefs() {
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
  }

  /** The stored offline lease, if its signature verifies. */
  static Lease getOfflineLease() {
    String stored = prefs().get(OFFLINE_LEASE);
    return stored == null ? null : Lease.fromStoredForm(stored);
  }

  static void setOfflineLease(Lease lease) {
    prefs().put(OFFLINE_LEASE, lease.toStoredForm());
  }

  static void deleteOfflineLease() {
    prefs().remove(OFFLINE_LEASE);
  }

  static boolean hadOfflineSeat() {
    return prefs().containsKey(OFFLINE_LEASE);
  }

  static boolean isKeepOffline() {
    return prefs().getBoolean(KEEP_OFFLINE, false);
  }

  static void setKeepOffline(boolean keepOffline) {
    prefs().putBoolean(KEEP_OFFLINE, keepOffline);
  }

  static void setBulkStatisticsEnabled(boolean enabled) {
    prefs().putBoolean(BULK_STATISTICS, enabled);
  }

  static String getActivationTimestamp() {
    return prefs().get(ACTIVATION_TIMESTAMP);
  }

  static void setActivationTimestamp(String timestamp) {
    prefs().put(ACTIVATION_TIMESTAMP, timestamp);
  }

  /** End (millis) of the last evaluation license validated here; null if none was. */
  static String getEvaluationTimestamp() {
    return prefs().get(TRIAL_END);
  }

  static void setTrialEnd(Calendar end) {
    String value = end == null ? null : String.valueOf(end.getTimeInMillis());
    if (value != null && !value.equals(prefs().get(TRIAL_END))) {
      prefs().put(TRIAL_END, value);
    }
  }
}
