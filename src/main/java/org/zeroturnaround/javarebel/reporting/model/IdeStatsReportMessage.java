/*
 * Extends a report message with a flag fixed at construction, and renders the watched properties
 * from the inherited property map as one string of name=value pairs, URL-encoded and joined by
 * pipes.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;

public class IdeStatsReportMessage extends ReportMessage {

    /**
     * Sets the order of the rendered pairs; Arrays.asList gives a fixed-size list, so names cannot
     * be added or removed.
     */
    public static final Collection<String> WATCHED_PROPERTY_NAMES = initWatchedPropertyNames();

    private static Collection<String> initWatchedPropertyNames() {
        return Arrays.asList("jrebel-version", "license-source", "license-type", "os.name", "jvm.name",
                "jvm.version", "ide", "ide-plugin-version", "ide-product", "remote.projects", "app-server",
                "app-server-version");
    }

    private final boolean checkPropertiesOnSend;

    public IdeStatsReportMessage(MessageType type, Licensing.SDKLicenseInfo info, boolean checkPropertiesOnSend) {
        super(type, info);
        this.checkPropertiesOnSend = checkPropertiesOnSend;
    }

    public boolean isCheckPropertiesOnSend() {
        return checkPropertiesOnSend;
    }

    public String getEncodedPropValues() {
        try {
            Map<String, Object> messageProps = getProperties();
            List<String> elements = new ArrayList<String>();
            for (String propertyName : WATCHED_PROPERTY_NAMES) {
                Object value = messageProps.get(propertyName);
                // Concatenating with "" turns an absent property into the text null, so every
                // watched name appears; a value of Mac OS X becomes os.name=Mac+OS+X.
                elements.add(propertyName + "=" + URLEncoder.encode("" + value, "UTF-8"));
            }
            return StringUtils.join(elements, "|");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch is not reached.
            return null; // ignore --- should not happen
        }
    }

}
