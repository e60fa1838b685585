/*
 * Holds the shared names and markers for the statistics text files: the file name parts, how many
 * files are kept, and the line markers written for each event type.
 */
package org.zeroturnaround.javarebel.reporting.stats;

public interface ReportingConstants {
  
  /**
   * Prefix plus suffix gives "javarebel.stats", the legacy file name that the provider checks for
   * before migrating.
   */
  final static String UPDATE_FILENAME_PREFIX = "javarebel";

  final static String UPDATE_FILENAME_SUFIX = ".stats";

  // number of stats files kept
  final static int UPDATE_FILE_COUNT = 7;

  // markers that are written into stats file
  final static String HEARTBEAT_LINE = "--- heartbeat ---";

  final static String STARTUP_LINE = "startup";

  final static String RUNNING_LINE = "running";
  
  final static String RELOAD_LINE = "reload";
  
  final static String PROPERTY_LINE = "plugininfo";
  
  final static String REMOTE_SYNC_LINE = "remoteSync";

  String RELOADABLE_CLASSES = "reloadable-classes";
  String MAX_MEMORY_USED    = "max-memory-used";
  
}
