/*
 * Keeps the blocked notification type ids in a comma-separated string preference and answers
 * whether a type is blocked. Each query re-reads and re-splits the preference. Blocking a type
 * adds its getBlockedIds to the stored set and writes the set back joined by commas.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class NotificationPermissions {

  private final static Log log = JRebelClientAdapter.getInstance().getLogger(NotificationPermissions.class);
  private static final char SEPARATOR = ',';
  public static final String NPS_NEVER_SHOW_AGAIN_KEY = "ide.nps.never-show-again-clicked";


  /**
   * A null type is never treated as blocked.
   */
  public static boolean isBlockedNotification(@Nullable NotificationType notificationType) {
    return notificationType != null && isBlockedNotificationId(notificationType.id);
  }

  public static boolean isBlockCommand(@NotNull String command) {
    return NotificationType.isBlockCommand(command);
  }

  public static void blockNotificationByCommand(@NotNull String command) {
    NotificationType type = NotificationType.getTypeForCommand(command);
    // Unknown commands, and types whose own id is already stored, are skipped, so neither a write
    // nor a log happens for them.
    if (type == null || isBlockedNotificationId(type.id)) return;
    blockNotificationType(type);
  }

  public static void resetBlockedTypes() {
    StringPreference pref = getBlockedNotificationsPref();
    log.info("Resetting blocked notifications (was '{}')", pref.getValue());
    // Writing the empty string clears every blocked id, so all types are allowed again.
    pref.setValue("");
  }


  private static boolean isBlockedNotificationId(@NotNull String id) {
    return getBlockedNotificationsIdList().contains(id);
  }

  @NotNull
  static Set<String> getBlockedNotificationsIdList() {
    Set<String> result = new LinkedHashSet<String>();
    // StringUtils.split drops empty tokens, so the empty default yields an empty set and ",a,,b"
    // yields a and b; the LinkedHashSet keeps the stored order and removes duplicates.
    result.addAll(Arrays.asList(StringUtils.split(getBlockedNotificationsPref().getValue(), SEPARATOR)));
    return result;
  }

  @NotNull
  public static Map<String, Object> getBlockedNotificationMetrics() {
    Map<String, Object> result = new HashMap<String, Object>();
    Set<String> blockedNotificationsIds = getBlockedNotificationsIdList();
    for (NotificationType type : NotificationType.values()) {
      // Each value is true when the type is allowed, the inverse of blocked.
      result.put(type.metricsKey, !blockedNotificationsIds.contains(type.id));
    }
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    // This entry comes from a separate boolean preference and is inverted the same way.
    result.put("notif.nps", !prefs.getBoolean(NPS_NEVER_SHOW_AGAIN_KEY, false));

    return result;
  }

  @NotNull
  static StringPreference getBlockedNotificationsPref() {
    return PreferencesWrapper.getInstance().getStringPref("rebel.ide.notifications.blocked", "");
  }

  private static void blockNotificationType(@NotNull NotificationType type) {
    // Merges with the existing ids so earlier blocks survive; ids already present are not stored
    // twice.
    Set<String> ids = new LinkedHashSet<String>(getBlockedNotificationsIdList());
    ids.addAll(type.getBlockedIds());
    log.info("Blocking notifications by type {} and its dependants [ids: {}]", type, ids);
    NotificationPermissions.getBlockedNotificationsPref().setValue(StringUtils.join(ids, SEPARATOR));
  }


}
