package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Notification level. Should be specified by the notification sender.
 * Can be used by backends to display the notification in different form
 * depending on Level (hide info level one for instance)
 */
public enum Level {
    UNDEFINED,
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    OFF
}
