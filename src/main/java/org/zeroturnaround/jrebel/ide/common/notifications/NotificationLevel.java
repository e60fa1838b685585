/*
 * Maps level ids from incoming messages to Level values, with WARN translating to Level.WARNING.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

enum NotificationLevel {
  OFF("OFF", Level.OFF),
  DEBUG("DEBUG", Level.DEBUG),
  INFO("INFO", Level.INFO),
  WARN("WARN", Level.WARNING),
  ERROR("ERROR", Level.ERROR);

  private final String id;

  private final Level level;

  private NotificationLevel(String id, Level level) {
    this.id = id;
    this.level = level;
  }

  String getId() {
    return id;
  }

  Level getNotificationLevel() {
    return level;
  }

  /**
   * Exact, case-sensitive match; null or unknown ids, e.g. "warn", resolve to INFO.
   */
  static NotificationLevel getById(String id) {
    for (NotificationLevel level : values())
      if (level.getId().equals(id))
        return level;
    return INFO;
  }
}
