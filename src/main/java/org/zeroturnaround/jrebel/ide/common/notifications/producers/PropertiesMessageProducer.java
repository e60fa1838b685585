package org.zeroturnaround.jrebel.ide.common.notifications.producers;

import java.util.Properties;

import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;

/**
 * Standard message producer which produces notification message from a sequence of properties.
 */
public class PropertiesMessageProducer implements MessageProducer {

    private static final long serialVersionUID = 108766592722784083L;

    private final Properties properties = new Properties();

    /**
     * Adds new property.
     * 
     * @param key the key (should not be null)
     * @param value the value (should not be null)
     * @return the message producer
     */
    public PropertiesMessageProducer add(String key, String value) {
        Assertions.assertNotNull("Key must not be null", key);
        Assertions.assertNotNull("Value must not be null", value);
        properties.setProperty(key, value);
        return this;

    }

    /**
     * @see Properties#getProperty(String)
     * @param key the key
     * @return the value
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * @see Properties#getProperty(String, String)
     * @param key the key
     * @param defaultValue the default value
     * @return the value
     */
    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    @Override
    public String produceMessage(UserNotifications source, Notification notification, boolean extendInfo) {

        final StringBuilder result = new StringBuilder();

        for (final String k : properties.stringPropertyNames()) {

            if (result.length() > 0) {
                result.append(", ");
            }

            result.append(k).append('=').append(properties.getProperty(k));
        }

        return result.toString();
    }
}
