/*
 * Renders argument values and paths in one of three fixed styles: unchanged (ID), double-quoted
 * (QUOTED), or passed through ShortFilenameUtil (SHORT_FILE_NAMES).
 */
package org.zeroturnaround.common.args;

import org.zeroturnaround.common.util.ShortFilenameUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class ArgFormatter {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ArgFormatter.class);
  public static final ArgFormatter ID = new ArgFormatter(false, false);
  public static final ArgFormatter QUOTED = new ArgFormatter(false, true);
  public static final ArgFormatter SHORT_FILE_NAMES = new ArgFormatter(true, false);

  private final boolean useWindowsShortNames;
  private final boolean useQuotes;

  private ArgFormatter(boolean useWindowsShortNames, boolean useQuotes) {
    this.useWindowsShortNames = useWindowsShortNames;
    this.useQuotes = useQuotes;
  }

  public String formatValue(String value) {
    // Only values containing a space are quoted, with embedded double quotes backslash-escaped, so
    // say "hi" becomes "say \"hi\"". ID and SHORT_FILE_NAMES never quote values.
    if (useQuotes && value.contains(" ")) {
      final String quotedValue = "\"" + value.replace("\"", "\\\"") + "\"";
      log.debug("ArgFormatter.formatValue: [" + value + "] -> [" + quotedValue + "]");
      return quotedValue;
    }
    return value;
  }

  public String formatPath(String path) {
    // Short names take precedence over quoting. With quotes, the path is always wrapped, spaces or
    // not, after its trailing backslashes are removed, so C:\dir\ becomes "C:\dir".
    if (useWindowsShortNames) {
      path = ShortFilenameUtil.ifWindowsReplaceSpacesWithShortNames(path);
    } else if (useQuotes) {
      final String before = path;
      // strip trailing backslashes so they cannot escape the closing quote
      while (path != null && path.endsWith("\\")) {
        path = path.substring(0, path.length() -1);
      }
      path = "\"" + path.replace("\"", "\\\"") + "\"";
      log.debug("ArgFormatter.formatPath w quotes: [" + before + "] -> [" + path + "]");
    }
    return path;
  }

  @Override
  public String toString() {
    return "ArgFormatter (useWindowsShortNames=" + useWindowsShortNames + ",useQuotes=" + useQuotes + ')';
  }
}
