package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * A notification the JRebel agent sent to the IDE's notification server.
 */
public class NotificationMessage {

  private final String title;
  private final Level level;
  private final String message;
  private final String type;
  private final String subType;
  private final String endpoint;

  public NotificationMessage(String title, Level level, String message, String type, String subType, String endpoint) {
    this.title = title;
    this.level = level;
    this.message = message;
    this.type = type;
    this.subType = subType;
    this.endpoint = endpoint;
  }

  public String getTitle() {
    return title;
  }

  public Level getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }

  public String getType() {
    return type;
  }

  public String getSubType() {
    return subType;
  }

  public String getEndpoint() {
    return endpoint;
  }

  @Override
  public String toString() {
    return "NotificationMessage [title=" + title + ", level=" + level + ", type=" + type + ", subType=" + subType
        + ", endpoint=" + endpoint + ", message=" + message + "]";
  }
}
