/*
 * Supplies helpers for turning Pluto instruction text into runnable commands. processProcSections
 * expands inline function sections, escaping or quoting each body for bash or cmd. The other
 * helpers read bundled text resources, name the local OS, and build Properties that map PlutoMacro
 * names to agent paths or remote settings. Nothing here keeps mutable state.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.FilenameUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.SystemUtils;
import org.zeroturnaround.bundled.org.apache.commons.text.StringEscapeUtils;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public final class PlutoUtils {

    private PlutoUtils() {}

    public static final String RESOURCE_CLI = "manual_cli.txt";
    public static final String RESOURCE_REMOTE = "manual_remote.txt";
    public static final String SELECT_JDK = "Select JVM bitness";
    public static final String SELECT_SERVER = "Select target environment";
    public static final String SELECT_OS = "Select remote OS";

    public static final String JVM_BITNESS_32 = "32-bit JVM";
    public static final String JVM_BITNESS_64 = "64-bit JVM";

    public static final String OS_NAME_LINUX   = "Linux";
    public static final String OS_NAME_MACOS   = "macOS";
    public static final String OS_NAME_WINDOWS = "Windows";

    // Function sections look like <${name{body}}$>
    private static final Pattern FUNC_PATTERN = Pattern.compile("\\<\\$\\{(\\w+)\\{(.*?)\\}\\}\\$\\>", Pattern.DOTALL | Pattern.MULTILINE);

    public static final String[] DEFAULT_SELECTION_REMOTE = new String[] {
        JVM_BITNESS_64, "", OS_NAME_LINUX
    };

    /**
     * Bitness is fixed once, when the class loads; macOS always counts as 64-bit. The other two
     * entries are null here, not empty strings as in the remote default.
     */
    public static final String[] DEFAULT_SELECTION_LOCAL = new String[] {
        EnvironmentUtil.is64Bit() || EnvironmentUtil.isMac() ? JVM_BITNESS_64 : JVM_BITNESS_32, null, null
    };

    /**
     * Copies the text between matches and replaces each match with its transformed body. The body
     * match is non-greedy and spans lines, so it ends at the first closing marker. Example: "cd
     * <${bashs{/my dir}}$>" becomes "cd /my\ dir". An unknown function name throws an Error, which
     * aborts the whole expansion.
     */
    public static String processProcSections(String text) {
        StringBuilder result = new StringBuilder(text.length());
        int endPos = 0;
        Matcher matcher = FUNC_PATTERN.matcher(text);
        while (matcher.find()) {
            result.append(text.substring(endPos, matcher.start()));
            String name = matcher.group(1);
            String body = matcher.group(2);
            switch (name) {
            case "bashs":
                body = escapeSpacesInBashText(body);
                break;
            case "bashds":
                body = doubleEscapeSpacesInBashText(body);
                break;
            case "cmds":
                body = escapeSpacesInCmdText(body);
                break;
            case "squotes":
                body = wrapInQuotesIfSpaces(body);
                break;
            default:
                throw new Error("Unknown function in Pluto script [" + name + ']');
            }
            result.append(body);
            // Moving endPos past the match makes the next copied gap start after this section.
            endPos = matcher.end();
        }
        // Appends the tail after the last section; with no sections the whole text is copied
        // unchanged.
        result.append(text.substring(endPos, text.length()));
        return result.toString();
    }

    private static String wrapInQuotesIfSpaces(String body) {
        if (body.contains(" ")) {
            // Single quotes already inside the body are left as they are; "a b" becomes "'a b'".
            return String.format("'%s'", body);
        }
        return body;
    }

    public static String escapeSpacesInBashText(String text) {
        return text.replace(" ", "\\ ");
    }

    public static String doubleEscapeSpacesInBashText(String text) {
        // The Java literal is three backslashes and a space, so "a b" becomes "a\\\ b". The escape
        // survives one more round of bash parsing.
        return text.replace(" ", "\\\\\\ ");
    }

    public static String escapeSpacesInCmdText(String text) {
        // The caret is cmd's escape character, so "a b" becomes "a^ b".
        return text.replace(" ", "^ ");
    }

    public static String readResource(String resourceName) {
        // A relative name resolves against this class's package.
        InputStream in = PlutoUtils.class.getResourceAsStream(resourceName);
        if (in == null) {
            // A missing resource yields null, while a read failure becomes a RuntimeException.
            return null;
        }
        try {
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException ex) {
            throw new RuntimeException("Can't read '" + resourceName + "'", ex);
        } finally {
            // Runs on both the success and failure paths, so the stream is always closed.
            IOUtils.closeQuietly(in);
        }
    }

    public static String getOSName() {
        if (SystemUtils.IS_OS_LINUX) {
            return OS_NAME_LINUX;
        }
        if (SystemUtils.IS_OS_MAC) {
            return OS_NAME_MACOS;
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            return OS_NAME_WINDOWS;
        }
        // Any OS other than these three gives null.
        return null;
    }

    @NotNull
    public static Properties createPropertiesCli(@Nullable File jrebelAgent) {
        Properties result = new Properties();
        File jrebelBaseDir = JRebelConfiguration.getUserHomeDir();
        if (jrebelAgent != null) {
            // An agent file with no parent directory gives an empty folder. The escaped variant
            // doubles backslashes, so C:\a becomes C:\\a.
            String agentPath = FilenameUtils.normalize(jrebelAgent.getParent() == null ? "" : jrebelAgent.getParent());
            result.setProperty(PlutoMacro.JREBEL_JAR_FOLDER.getName(), agentPath);
            result.setProperty(PlutoMacro.JREBEL_JAR_FOLDER_ESCAPED.getName(), StringEscapeUtils.escapeJava(agentPath));
            result.setProperty(PlutoMacro.JREBEL_JAR_FULL_PATH.getName(), FilenameUtils.normalize(jrebelAgent.getAbsolutePath()));
        }
        // Keys whose source is null are simply absent from the result.
        if (jrebelBaseDir != null) {
            result.setProperty(PlutoMacro.JREBEL_BASE.getName(), FilenameUtils.normalize(jrebelBaseDir.getAbsolutePath()));
        }
        return result;
    }

    @NotNull
    public static Properties createPropertiesRemote(@NotNull String osName) {
        Properties result = new Properties();
        result.setProperty(PlutoMacro.JAVA_EXTRA_OPTIONS.getName(),   "-Drebel.remoting_plugin=true");
        result.setProperty(PlutoMacro.JAVA_EXTRA_OPTIONS_D.getName(), "-J-Drebel.remoting_plugin=true");
        // The match ignores case. Only Windows gets the placeholder jar path, and the
        // JREBEL_JAR_FULL_PATH key stays unset for other systems.
        if (osName.equalsIgnoreCase(OS_NAME_WINDOWS.toLowerCase())) {
            result.setProperty(PlutoMacro.JREBEL_JAR_FULL_PATH.getName(), "[C:\\path\\to\\]jrebel.jar");
        }
        return result;
    }

}
