/*
 * Supplies what a SupportForm shows and sends: the log files to offer, the stored comment, the
 * license email, size text, length limits and log-level details. Subclasses supply the log-level
 * tooltip and may name an IDE debugger log. The comment is held in a static volatile field, so it
 * is shared by all providers and outlives a closed form.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.ArrayUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

@SuppressWarnings("Since15")
public abstract class SupportFormInfoProvider {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportFormInfoProvider.class);

  private static volatile String lastWrittenComment;

  @NotNull
  public String getCurrentJRebelLogLevel() {
    return ((LogLevel) JRebelConfiguration.getDefault().logLevel().getValue()).toString();
  }

  public static void storeComment(@Nullable String comment) {
    lastWrittenComment = comment;
  }

  @NotNull
  public abstract String getTooltipHowToChangeLogLevel();

  /**
   * Candidates are the configured log file plus the IDE log and the licensing log under the user
   * home dir, and the debugger log when a subclass names one. Only candidates that exist as
   * regular files are returned, in that order.
   */
  @NotNull
  public File[] getLogFiles() {
    List<File> result = new ArrayList<File>();
    File jrebelBaseDir = JRebelConfiguration.getUserHomeDir();
    File[] logs = new File[] {(File) JRebelConfiguration.getDefault().logFile().getValueOrDefault(),
        new File(jrebelBaseDir, log.getIdeLogFileName()),
        new File(jrebelBaseDir, "jrebel-licensing.log")};

    if (getIdeDebuggerLogName() != null) {
      logs = ArrayUtils.add(logs, new File(jrebelBaseDir, getIdeDebuggerLogName()));
    }

    for (File file : logs) {
      if (file.isFile()) {
        result.add(file);
      }
    }
    return result.toArray(new File[result.size()]);
  }

  /**
   * Returns null here in order to disable debugger log inclusion.
   */
  @Nullable
  protected String getIdeDebuggerLogName() {
    return null;
  }

  @NotNull
  public String getCommentText() {
    return lastWrittenComment == null ? "" : lastWrittenComment;
  }

  @NotNull
  public String getEmail() {
    // Any exception from the licensing lookup is logged and, like a missing license, yields an
    // empty string.
    String result = null;
    try {
      result = getLicenseEmailFromWatcher();
    } catch (Exception ex) {
      log.error("Can't get email from Watcher", ex);
    }
    return result == null ? "" : result;
  }

  @Nullable
  private String getLicenseEmailFromWatcher() {
    Licensing.SDKLicenseInfo license = Watcher.getLastLicensingInfo();
    return license != null ? license.getEMail() : null;
  }

  public int getMaxCommentLength() {
    return 400000;
  }

  public int getMaxEmailLength() {
    return 100;
  }

  /**
   * Sizes under 1024 bytes print as whole bytes. Otherwise exp is the whole part of the base-1024
   * logarithm and picks the prefix. For example, 1536 bytes gives a logarithm of about 1.06, so
   * exp is 1, the prefix is K and 1536 / 1024 = 1.5, printed as "1.5 KB".
   */
  public String getHumanReadableSize(File file) {
    int unit = 1024;
    long sizeInBytes = file.length();

    if (sizeInBytes < unit) {
      return sizeInBytes + " B";
    }
    int exp = (int) (Math.log(sizeInBytes) / Math.log(unit));
    char prefix = "KMGTPE".charAt(exp - 1);
    return String.format("%.1f %sB", sizeInBytes / Math.pow(unit, exp), prefix);
  }
}
