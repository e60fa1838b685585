/*
 * Wraps a non-null serializable object as a notification message whose text is the object's
 * toString.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.producers;

import java.io.Serializable;

import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;

public class ObjectMessageProducer implements MessageProducer {

    private static final long serialVersionUID = -2589761087463522629L;

    /**
     * The object.
     */
    private final Serializable obj;

    /**
     * Creates new message producer.
     * 
     * @param obj the object (not null)
     */
    public ObjectMessageProducer(Serializable obj) {
        // Rejected up front so produceMessage can call toString without a null check.
        Assertions.assertNotNull("Object must not be null", obj);
        this.obj = obj;
    }

    /**
     * @return the object
     */
    public Serializable getObject() {
        return obj;
    }

    /**
     * The source, notification and extendInfo flag are all ignored, so the short and extended
     * messages are the same text, taken from toString each time it is called.
     */
    @Override
    public String produceMessage(UserNotifications source, Notification notification, boolean extendInfo) {
        return obj.toString();
    }
}
