/*
 * Defines each kind of user notification with a stable id, a metrics key and a block command made
 * from a fixed prefix plus the id. A type can name other types that must be blocked along with it.
 * The constructor expands those names into an unmodifiable set that also holds each dependant's
 * own dependants, so getBlockedIds covers the whole tree. isBlockCommand and getTypeForCommand
 * turn a clicked command string back into its type.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum NotificationType {

  REBEL_XML_ERROR("agentRebelXmlError", "notif.agent-rebel-xml-error"),
  REMOTING_ENABLED_ON_PROJECT("remotingEnabledOnProject", "notif.remoting-enabled-on-project"),
  INTELLIJ_ARTIFACTS_MISSING_REBEL_XML("artifactsMissingRebelXml", "notif.artifacts-missing-rebel-xml"),
  NEW_PLUGIN_VERSION_AVAILABLE("newPluginVersionAvailable", "notif.new-plugin-version-available"),
  NEW_STABLE_AGENT_VERSION_AVAILABLE("newStableAgentVersionAvailable", "notif.new-stable-agent-version-available"),
  SYNC_RESULT_SUCCESS("syncResultSuccess", "notif.sync-result-success"),
  /**
   * Naming SYNC_RESULT_SUCCESS means that blocking the failure notice also blocks the success
   * notice. The dependant must be declared above, because enum constants are constructed in order.
   */
  SYNC_RESULT_FAIL("syncResultFailure", "notif.sync-result-failure", NotificationType.SYNC_RESULT_SUCCESS),
  OFFLINE_LEASE_LS_OFFLINE("oneDayBeforeExpiryOffline_lsNonAccessible", "notif.offline-seat-expiring-soon-update-unavailable"),
  OFFLINE_LEASE_LS_ONLINE("oneDayBeforeExpiryOffline_lsAccessible", "notif.offline-seat-expiring-soon", NotificationType.OFFLINE_LEASE_LS_OFFLINE),
  CONFIGURE_JREBEL("configureJRebel", "notif.configure-jrebel"),
  REDEPLOY_AFTER_ENABLING("redeployAfterEnabling", "notif.redeploy-after-enabling"),
  AUTO_ENABLED_FOR_PROJECTS("autoEnabledForProjects", "notif.auto-enabled-for-projects"),
  HYBRIS_REBEL_XML_EXCLUSION_WARNING("hybrisRebelXmlExclusion", "notif.hybris-rebel-xml-exclusion");

  /**
   * Every command starts with this prefix, and isBlockCommand tests only for it.
   */
  private static final String commandPrefix = "blockNotification:";

  public final String command;
  public final String metricsKey;
  public final String id;
  private final Set<NotificationType> additionalBlockedTypes;

  NotificationType(String id, String metricsKey, NotificationType... dependantTypes) {
    this.id = id;
    this.metricsKey = metricsKey;
    // Example: SYNC_RESULT_FAIL gets the command "blockNotification:syncResultFailure".
    command = commandPrefix + id;

    Set<NotificationType> blockedTypes = new LinkedHashSet<>();
    // add all dependant tree to make sure it's blocked too when some ancestor is blocked
    for(NotificationType additionalBlockedType: dependantTypes) {
      // The recursion pulls in the dependant's own set, which is already complete because that
      // constant was constructed earlier.
      addAllBlockedTypes(additionalBlockedType, blockedTypes);
    }
    additionalBlockedTypes = Collections.unmodifiableSet(blockedTypes);
  }

  private static void addAllBlockedTypes(NotificationType type, Set<NotificationType> blockedTypes) {
    // check if this iteration hasn't add it yet
    if(blockedTypes.add(type)) {
      for(NotificationType additionalBlockedType: type.additionalBlockedTypes) {
        addAllBlockedTypes(additionalBlockedType, blockedTypes);
      }
    }
  }

  public static boolean isBlockCommand(@NotNull String command) {
    return command.startsWith(commandPrefix);
  }

  @Nullable
  public static NotificationType getTypeForCommand(@NotNull String command) {
    // This is a linear scan over all constants. It returns null when no command matches exactly,
    // including a prefixed string with an unknown id.
    for (NotificationType type : values()) {
      if (type.command.equals(command)) {
        return type;
      }
    }
    return null;
  }

  /**
   * @return all notifications IDs that must be blocked when this notification is blocked
   */
  @NotNull
  public Set<String> getBlockedIds() {
    if(additionalBlockedTypes.isEmpty()) {
      // A type with no dependants gets an immutable single-element set.
      return Collections.singleton(id);
    }
    // Insertion order puts the type's own id first. Example: SYNC_RESULT_FAIL yields
    // {"syncResultFailure", "syncResultSuccess"}.
    Set<String> result = new LinkedHashSet<>();
    result.add(id);
    for(NotificationType type: additionalBlockedTypes) {
      result.add(type.id);
    }
    return result;
  }

}
