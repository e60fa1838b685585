package org.zeroturnaround.javarebel;

/**
 * Notifications the JRebel agent sends to the IDE's notification server: each request carries the
 * {@code type} and {@code subtype} of one of these.
 */
public class IDENotifications {

  public static final class IDENotificationType {

    public static final IDENotificationType LOG_ECHO = new IDENotificationType("log", "echo");
    public static final IDENotificationType LICENSING_ERROR = new IDENotificationType("licensingError", null);
    public static final IDENotificationType LICENSE_SERVER = new IDENotificationType("licenseServer", null);
    public static final IDENotificationType LICENSE_SERVER_LEASE_UPDATE_FAILURE = new IDENotificationType("licenseServer", "leaseUpdateFailure");
    public static final IDENotificationType UPDATE = new IDENotificationType("update", null);
    public static final IDENotificationType BUILD_INFO_CONSOLE_MESSAGE = new IDENotificationType("buildInfo", "consoleMessage");
    public static final IDENotificationType STARTED_CALLBACK = new IDENotificationType("callback", "started");
    public static final IDENotificationType CONFIGURED_CALLBACK = new IDENotificationType("callback", "configured");
    public static final IDENotificationType RELOAD_CALLBACK = new IDENotificationType("callback", "reload");

    public final String name;
    public final String subtype;

    private IDENotificationType(String name, String subtype) {
      this.name = name;
      this.subtype = subtype;
    }

    @Override
    public String toString() {
      return subtype == null ? name : name + "/" + subtype;
    }
  }
}
