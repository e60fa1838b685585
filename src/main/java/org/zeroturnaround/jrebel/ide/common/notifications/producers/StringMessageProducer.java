/*
 * Holds a fixed short and long text and returns one of them as a notification message, depending
 * on the requested version.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.producers;

import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;

public class StringMessageProducer implements MessageProducer {

    private static final long serialVersionUID = 5991327653029651819L;

    private final String shortText;

    private final String longText;

    /**
     * Neither text is checked, so either may be null, and produceMessage then returns null for
     * that version.
     */
    public StringMessageProducer(String shortText, String longText) {
        this.shortText = shortText;
        this.longText = longText;
    }

    /**
     * @return the short text
     */
    public String getShortVersion() {
        return shortText;
    }

    /**
     * @return the long version
     */
    public String getLongVersion() {
        return longText;
    }

    /**
     * Source and notification are ignored; longVersion true gives longText, false gives shortText.
     */
    @Override
    public String produceMessage(UserNotifications source, Notification notification, boolean longVersion) {
        return longVersion ? longText : shortText;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Uses the fully qualified class name, e.g. texts "a" and "b" give
        // "...StringMessageProducer(short=a, long=b)".
        return StringMessageProducer.class.getName() + '(' + "short=" + shortText + ", long=" + longText + ')';
    }

}
