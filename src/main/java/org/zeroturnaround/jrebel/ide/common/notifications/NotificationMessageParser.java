/*
 * Turns a string map of notification fields into a NotificationMessage, treating empty strings
 * like absent keys and filling defaults for title and level.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NotificationMessageParser {
  private static final String MESSAGE = "message";
  private static final String LEVEL = "level";
  private static final String TYPE = "type";
  private static final String SUBTYPE = "subtype";
  private static final String TITLE = "title";
  private static final String ENDPOINT = "endpoint";

  /**
   * Returns null when every value is empty, including for an empty map. Otherwise an unrecognised
   * or empty level becomes INFO, e.g. {"level":"","message":"hi"} gives INFO with message "hi".
   */
  @Nullable
  static NotificationMessage toIdeMessage(@NotNull Map<String, String> params) {
    if (containsOnlyEmptyValues(params)) return null;
    String title = getNonEmptyOrDefault(params, TITLE, "JRebel");
    final Level level = NotificationLevel.getById(getNonEmptyOrDefault(params, LEVEL, NotificationLevel.INFO.getId())).getNotificationLevel();
    final String message = getNonEmptyOrDefault(params, MESSAGE, null);
    final String type = getNonEmptyOrDefault(params, TYPE, null);
    final String subType = getNonEmptyOrDefault(params, SUBTYPE, null);
    final String endpoint = getNonEmptyOrDefault(params, ENDPOINT, null);
    return new NotificationMessage(title, level, message, type, subType, endpoint);
  }

  /**
   * A key mapped to null counts as non-empty, so it prevents the null result.
   */
  private static boolean containsOnlyEmptyValues(Map<String, String> params) {
    for (Map.Entry<String, String> entry : params.entrySet()) {
      if (!"".equals(entry.getValue())) return false;
    }
    return true;
  }

  private static String getNonEmptyOrDefault(Map<String, String> params, String key, String defaultValue) {
    if (params.containsKey(key)) {
      String value = params.get(key);
      // A null value passes this check and is returned as null rather than replaced by the
      // default.
      if (!"".equals(value)) return value;
    }
    return defaultValue;
  }
}
