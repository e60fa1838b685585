/*
 * Lists the macros a setup text can use, each pairing a key with a fallback value. getDefault(os,
 * jvm) returns that fallback unless a constant computes one from the OS name and the JVM bitness.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import org.zeroturnaround.bundled.org.apache.commons.text.StringEscapeUtils;

public enum PlutoMacro {
    JREBEL_BASE                     ("jrebel.base", "[/USER_HOME/].jrebel"),
    JREBEL_JAR_FOLDER               ("jrebel.home.jar", "[JRebel root folder]"),
    JREBEL_JAR_FOLDER_ESCAPED       ("jrebel.home.jar.escaped", "[JRebel root folder]"),
    JAVA_EXTRA_OPTIONS              ("java.extra.options",   ""),
    JAVA_EXTRA_OPTIONS_D            ("java.extra.options.d", ""),
    JREBEL_JAR_FULL_PATH            ("jrebel.path.to.jar", "[/path/to/]jrebel.jar"),
    JREBEL_LIB                      ("jrebel.lib", "<unknown>") {
        @Override
        public String getDefault(String os, String jvm) {
            // Any bitness other than the 32-bit marker selects the 64-bit library. An OS other
            // than the three checked falls back to "<unknown>".
            boolean isJvm32 = PlutoUtils.JVM_BITNESS_32.equals(jvm);
            if (PlutoUtils.OS_NAME_WINDOWS.equals(os)) {
                return isJvm32 ? "\\lib\\jrebel32.dll": "\\lib\\jrebel64.dll";
            } else if (PlutoUtils.OS_NAME_MACOS.equals(os)) {
                return isJvm32 ? "/lib/libjrebel32.dylib": "/lib/libjrebel64.dylib";
            } else if (PlutoUtils.OS_NAME_LINUX.equals(os)) {
                return isJvm32 ? "/lib/libjrebel32.so": "/lib/libjrebel64.so";
            }
            return getDefault();
        }
    },
    JREBEL_LIB_ESCAPED      ("jrebel.lib.escaped", "<unknown>") {
        @Override
        public String getDefault(String os, String jvm) {
            // Java string escaping doubles the backslashes of the Windows path, so
            // "\lib\jrebel64.dll" becomes "\\lib\\jrebel64.dll".
            final String result = JREBEL_LIB.getDefault(os, jvm);
            return StringEscapeUtils.escapeJava(result);
        }
    }

    ;

    private final String name;
    private final String defaultValue;

    PlutoMacro(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    protected String getDefault() {
        return defaultValue;
    }

    public String getDefault(String osName, String jvmBitness) {
        return getDefault();
    }

    public String getName() {
        return name;
    }
}
