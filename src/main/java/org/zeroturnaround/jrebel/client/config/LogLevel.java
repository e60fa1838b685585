/*
 * Plugin log levels, each carrying the text stored in settings and the text shown in the UI.
 * Settings text is parsed through a lazily built lookup table that also accepts the booleans
 * "true" and "false". Older settings stored as an index are mapped by declaration order.
 */
package org.zeroturnaround.jrebel.client.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a plugin log levels
 */
public enum LogLevel {
    OFF("off", "Off"),
    ERROR("error", "Error"),
    WARN("warn", "Warn"),
    INFO("info", "Info"),
    DEBUG("debug", "Debug"),
    TRACE("trace", "Trace");

    public final String propertyValue;
    private final String viewText;

    private LogLevel(String propertyValue, String viewText) {
        this.propertyValue = propertyValue;
        this.viewText = viewText;
    }

    /**
     * Created and filled on first use inside the synchronized getter, which guards both steps.
     */
    private static Map<String, LogLevel> nameToLevelMap;

    private static synchronized Map<String, LogLevel> getNameToLevelMap() {
        if (nameToLevelMap == null) {
            nameToLevelMap = new HashMap<String, LogLevel>();
            nameToLevelMap.put("off", OFF);
            // Boolean settings map to levels: false turns logging off, and true selects INFO.
            nameToLevelMap.put("false", OFF);
            nameToLevelMap.put("true", INFO);
            nameToLevelMap.put("error", ERROR);
            nameToLevelMap.put("warn", WARN);
            nameToLevelMap.put("debug", DEBUG);
            nameToLevelMap.put("info", INFO);
            nameToLevelMap.put("trace", TRACE);
        }
        return nameToLevelMap;
    }

    /**
     * Position-based logic breaks, if we add new log levels,
     * this supports old version settings
     * @deprecated
     * @param position the position
     * @param dflt the default
     * @return the level at the position, or the default
     */
    @Deprecated
    public static LogLevel getForPosition(int position, LogLevel dflt) {
        LogLevel result = dflt;
        // Indexes by declaration order, e.g. 3 gives INFO, while -1 or 6 returns dflt.
        if (position >= 0 && position < values().length) {
            result = values()[position];
        }
        return result;
    }

    public static LogLevel fromPropertyValue(String value) {
        if (value != null) {
            // Trimmed and lower-cased before lookup, so " Debug " gives DEBUG and "TRUE" gives
            // INFO.
            LogLevel level = getNameToLevelMap().get(value.trim().toLowerCase());
            if (level != null) {
                return level;
            }
        }
        // return default value if not found
        return INFO;
    }

    /**
     * Same order as the constants are declared.
     */
    private static final List<LogLevel> PREFERRED_ORDER_TO_SHOW =
            Collections.unmodifiableList(Arrays.asList(OFF, ERROR, WARN, INFO, DEBUG, TRACE));

    public static List<LogLevel> getPreferredOrder() {
        return PREFERRED_ORDER_TO_SHOW;
    }

    public String getNameForUI() {
        return viewText;
    }

    @Override
    public String toString() {
        // Returns the UI text, so string concatenation and list views show e.g. "Warn" rather than
        // the constant name.
        return viewText;
    }
}
