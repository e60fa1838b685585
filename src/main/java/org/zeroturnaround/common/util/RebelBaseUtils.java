/*
 * Checks the configured home folder. It lists files that can be neither read nor written, keeping
 * a clean result per folder path for five seconds in a concurrent map. It warns the user with one
 * IDE notification when the folder is missing, not writable or has a space in its path, and it
 * logs the names of log files found there.
 */
package org.zeroturnaround.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.io.FilenameUtils;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RebelBaseUtils {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelBaseUtils.class);
  private static final String MESSAGE = "The rebel.base path should not contain spaces and must have read and write permissions. <a href=\"https://manuals.jrebel.com/jrebel/misc/agentsettings.html#jrebel-base-folder-configuration\">Read more here.</a>";

  /**
   * Maps an absolute folder path to the time in milliseconds until which a clean result is reused;
   * only clean results are stored, so a folder with problems is rescanned on every call.
   */
  private final static Map<String, Long> CACHED_OK_VALUE = new ConcurrentHashMap<>();

  /**
   * Returns list of non standard permission files in rebel.base directory
   */
  @NotNull
  public static List<String> findRebelBaseReadWriteViolators() {
    File jrebelBase = JRebelConfiguration.getUserHomeDir();
    long timeToCacheResultInMilliseconds = 5 * 1000;

    String path = jrebelBase.getAbsolutePath();
    final Long cached = CACHED_OK_VALUE.get(path);
    // A clean scan at time T stores T+5000, so calls before T+5000 return empty without touching
    // the disk.
    if (cached != null && System.currentTimeMillis() < cached) {
      return Collections.emptyList();
    }

    // A folder that does not exist counts as having no violators and is not cached.
    if (!jrebelBase.exists()) return Collections.emptyList();
    // When the folder itself fails any check, only its own name is returned and its contents are
    // not scanned.
    if (!(jrebelBase.canRead() && jrebelBase.canWrite() && jrebelBase.isDirectory())) {
      return Collections.singletonList(jrebelBase.getName());
    }

    List<String> violators = new ArrayList<>();

    for (File file : jrebelBase.listFiles()) {
      String name = file.getName().toLowerCase(Locale.ENGLISH);

      // A file is reported only if it is not a directory, has a dot in its name, is not a log,
      // backup or rotated log, and is neither writable nor readable.
      if (!file.isDirectory() && name.contains(".") && !name.endsWith(".log") && !name.endsWith(".bak") && !name.contains(".log.") && !file.canWrite() && !file.canRead()) {
        violators.add(file.getName());
      }
    }

    if (violators.isEmpty()) {
      CACHED_OK_VALUE.put(path, System.currentTimeMillis() + timeToCacheResultInMilliseconds);
    }
    return violators;
  }

  public static enum RebelFolderIssue {
    NOT_A_FOLDER,
    SPACE_AT_PATH,
    NO_WRITE_ACCESS
  }

  // Warns the user when rebel.base is not a writable folder or its path contains spaces
  public static void checkRebelFolderSource(){
    File file = JRebelConfiguration.getUserHomeDir();
    // The path is normalized before the space test.
    String path = FilenameUtils.normalize(file.getAbsolutePath());
    boolean noFolder = !file.isDirectory();
    boolean hasSpace = path.contains(" ");
    boolean noWriteAccess = !file.canWrite();

    RebelFolderIssue issue = null;

    // Only one issue is reported, in this priority order; the user message is the same for each.
    if (noFolder) {
      issue = RebelFolderIssue.NOT_A_FOLDER;
    } else if (noWriteAccess) {
      issue = RebelFolderIssue.NO_WRITE_ACCESS;
    } else if (hasSpace) {
      issue = RebelFolderIssue.SPACE_AT_PATH;
    }

    if (issue != null) {
      log.warn("Detected issues in JRebel home folder - " + issue);

      UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.IDE, Level.WARNING)
        .setMessage(new HtmlMessageProducer("JRebel", MESSAGE))
        .immediate()
        .send();

    }
  }

  public static void detectLogFiles() {
    File f = JRebelConfiguration.getUserHomeDir();

    String[] files = f.list();

    // File.list returns null when the path is not a directory or cannot be read.
    if (files == null) return;

    for (String name : files) {
      // Only names ending in .log or .log.zip match, so rotated names such as x.log.1 are not
      // logged.
      if (name.endsWith(".log.zip") || name.endsWith(".log")) {
        log.info("log file: {}", name);
      }
    }
  }
}
