/*
 * Keeps the containers seen so far in a single preference string. Entries are separated by '|',
 * and each entry holds space-separated, URL-encoded fields, up to four per container. The listener
 * from createListener passes container-inf values to reportUsedContainer. That method merges the
 * new entry in front and writes the result through a transaction, retrying when the transaction
 * aborts. getUsedContainers parses the string back into objects, and clearUsedContainers deletes
 * it.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public class UsedContainerManager {

  private static final Logger log = LoggerFactory.getLogger("Core-Stat");

  private static final String PREF_KEY_USED_CONTAINERS = "used_containers";

  private final Preferences prefs;

  public UsedContainerManager(Preferences preferences) {
    prefs = preferences;
  }

  public UsedContainer[] getUsedContainers() {
    String containersStr = prefs.get(PREF_KEY_USED_CONTAINERS);
    // A missing or blank preference yields an empty array, not null.
    if (isBlank(containersStr)) {
      return new UsedContainer[0];
    }
    String[] containers = containersStr.trim().split("\\|");
    List<UsedContainer> result = new ArrayList<UsedContainer>();
    for (String container : containers) {
      // Fields are split on single spaces, so two adjacent spaces produce an empty field, which
      // becomes null after decoding.
      String[] values = container.trim().split(" ");
      for (int i = 0; i < values.length; i++) {
        try {
          values[i] = URLDecoder.decode(values[i], "UTF-8");
          if (values[i].isEmpty()) {
            values[i] = null;
          }
        } catch (Exception e) {
          // If decoding fails, the raw, still-encoded field is kept.
          log.warn("bad encoding in " + values[i], e);
        }
      }
      if (values.length == 0) {
        log.error("Incorrect format of container string '"
            + containersStr + "': container info is a blank string");
      } else {
        // Pads with nulls or truncates to exactly four fields. For example, "tomcat 9" becomes
        // ["tomcat", "9", null, null], and a fifth field is dropped.
        values = Arrays.copyOf(values, 4);
        result.add(new UsedContainer(values[0], values[1], values[2], values[3]));
      }
    }
    return result.toArray(new UsedContainer[0]);
  }

  private boolean isBlank(String s) {
    return s == null || s.trim().length() == 0;
  }

  private void reportUsedContainer(String containerInfo) {
    if (isBlank(containerInfo)) {
      // The listener filters out only null, so a non-blank check is still needed here. A blank but
      // non-null value throws out of itemAdded.
      throw new IllegalArgumentException("Reported container name should bo non-blank string!");
    }

    boolean done = false;
    while (!done) {
      try {
        // Each attempt re-reads the stored string and rebuilds the merged value. Both the value
        // read and the new value are given to the transaction. If run aborts, the loop starts
        // over, so it ends only after a run completes.
        PreferencesTransaction tx = new PreferencesTransaction();
        String usedContainers = prefs.get(PREF_KEY_USED_CONTAINERS);
        String updatedUsedContainers = composeContainersStr(containerInfo, usedContainers);
        tx.put(PREF_KEY_USED_CONTAINERS, usedContainers, updatedUsedContainers);
        prefs.run(tx);
        done = true;
      }
      catch (PreferencesTransaction.TransactionAbortedException e) {
        log.debug("concurrent modification when saving used containers, retrying", e);
      }
    }
  }

  private String composeContainersStr(String containerInfo, String containersStr) {
    // trim the input prior to composing the string
    containerInfo = containerInfo.trim();

    // A blank stored string, or one equal to the new entry, is simply replaced by the trimmed new
    // entry.
    if (isBlank(containersStr) || containersStr.equals(containerInfo)) {
      return containerInfo;
    } else {
      // deduplicate and gather into a string.
      Set<String> containers = new LinkedHashSet<String>();

      containers.add(containerInfo);

      for (String container : containersStr.trim().split("\\|")) {
        containers.add(container.trim());
      }

      StringBuilder sb = new StringBuilder();
      for (String s : containers) {
        sb.append(s);
        sb.append('|');
      }
      // Removes the trailing '|'. The set always holds at least containerInfo, so the builder is
      // never empty.
      sb.setLength(sb.length() - 1);
      return sb.toString();
    }
  }

  public StatisticsCollector.ItemAddedListener createListener() {
    return new ContainerIdentifierListener();
  }

  private class ContainerIdentifierListener implements StatisticsCollector.ItemAddedListener {

    @Override
    public void itemAdded(String key, String encodedValues) {
      // Only container-inf items are handled; the value is passed on still encoded.
      if ("container-inf".equals(key)) {
        if (encodedValues != null) {
          reportUsedContainer(encodedValues);
        }
      }
    }

    @Override
    public String getType() {
      return "container-id";
    }


  }

  public void clearUsedContainers() {
    prefs.remove(PREF_KEY_USED_CONTAINERS);
  }
}
