package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Notification area where the notification came from it can be used by backends to filter notifications by importance
 * i.e. it could show all error messages from JRebel only.
 */
public enum Area {
    UNDEFINED,
    CORE,
    IDE,
    JREBEL,
    REMOTING,
    LICENSING
}
