package org.zeroturnaround.javarebel.reporting;

import java.util.Arrays;
import java.util.List;

public class MigrateStatsUtil {

  public static List<String> getRemovableProperties() {
    return Arrays.asList("migration.ztlm-automigrated-at");
  }
}
