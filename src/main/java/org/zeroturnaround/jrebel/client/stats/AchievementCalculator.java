/*
 * Decides whether a redeploy or saved-time achievement message is due, and which one. The decision
 * compares current stats with the redeploy count and hours recorded when a message was last shown.
 * whatToShow first gates on shouldShow, then prefers redeploy milestones over hour thresholds. The
 * caller must supply those recorded values for repeats to be suppressed.
 */
package org.zeroturnaround.jrebel.client.stats;

/**
 * Helper class to determine if JRebel statistics is worth showing to the user.
 * 
 */
public class AchievementCalculator {
  
  public static enum MessageType {
    REDEPLOY_1, REDEPLOY_100, REDEPLOY_N, HOUR_24, HOUR_40, HOUR_80, HOUR_160, HOUR_320, NOTHING
  }

  /**
   * Example: 150 redeploys and 3 hours saved, last shown at 149 and 2 hours, gives true. The same
   * case with last hours 3 gives false, because 150 is no milestone and the hours did not change.
   */
  public static boolean shouldShow(StatsFile stats, int lastShownDeployCount, int lastShownHours) {
    if (stats.getTotalNumberOfRedeploys() == 0) { // Meaningless info
      return false;
    } else if ((stats.getTotalSavedTime().toHours() == 0) && !isMilestoneRedeploy(stats)) { // Too small
      return false;
    } else if ((lastShownDeployCount != stats.getTotalNumberOfRedeploys()) // Bigger progress
        && (isMilestoneRedeploy(stats) || lastShownHours != (int) stats.getTotalSavedTime().toHours())) {
      return true;
    } else {
      // Nothing new since the last time it was shown
      return false;
    }
  }

  public static MessageType whatToShow(StatsFile stats, int lastShownDeployCount, int lastShownHours) {
    if (!shouldShow(stats, lastShownDeployCount, lastShownHours)) {
      return MessageType.NOTHING;
    } else if (stats.getTotalNumberOfRedeploys() == 1) {
      return MessageType.REDEPLOY_1;
    } else if (stats.getTotalNumberOfRedeploys() == 100) {
      return MessageType.REDEPLOY_100;
    } else if (stats.getTotalNumberOfRedeploys() == 200 || // Rely on that shouldShow returns if too easy
               stats.getTotalNumberOfRedeploys() == 300 || // E.g. both REDEPLOY_100 and REDEPLOY_N match
               stats.getTotalNumberOfRedeploys() == 400 || // Use always smallest
               stats.getTotalNumberOfRedeploys() == 500 ||
               stats.getTotalNumberOfRedeploys() == 600) {
      return MessageType.REDEPLOY_N;
    } else {
      long hours = stats.getTotalSavedTime().toHours();
      // Thresholds are tested lowest first, so a jump across several reports the smallest one
      // crossed. For example, last 10 hours and now 90 gives HOUR_24, while last 30 gives HOUR_40.
      if ((lastShownHours < 24) && (24 <= hours)) {
        return MessageType.HOUR_24;
      } else if ((lastShownHours < 40) && (40 <= hours)) {
        return MessageType.HOUR_40;
      } else if ((lastShownHours < 80) && (80 <= hours)) {
        return MessageType.HOUR_80;
      } else if ((lastShownHours < 160) && (160 <= hours)) {
        return MessageType.HOUR_160;
      } else if ((lastShownHours < 320) && (320 <= hours)) {
        return MessageType.HOUR_320;
      } else {
        // Reached when the hours changed without crossing a threshold, such as last 25 and now 26.
        return MessageType.NOTHING;
      }
    }
  }

  protected static boolean isMilestoneRedeploy(StatsFile stats) {
    int nOfDeploys = stats.getTotalNumberOfRedeploys();
    // Zero also satisfies the modulo test, but shouldShow rejects zero redeploys before this
    // matters.
    return (nOfDeploys == 1) || (nOfDeploys % 100 == 0);
  }

}
