package org.zeroturnaround.jrebel.client.preferences;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class PreferencesHelper {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PreferencesHelper.class);

  public static final String IDE_STARTUP_SCENARIO_TIMESTAMP = "ide.startup-scenario.visited-timestamp";

  public enum StartupScenario {
    IDE("ide"),
    CLI("cli"),
    REMOTE("remote");

    final String name;

    StartupScenario(String name) {
      this.name = name;
    }
  }
  public static void updateLastAgentNotificationTimestamp() {
    PreferencesWrapper.getInstance().getPrefs().putLong("ide-protocol.latest-message", System.currentTimeMillis());
  }


  /**
   * gets the value from the Preferences storage (stored under ide.startup-scenario), stores the incoming one
   * if it differs and then records the visit while activated
   */
  public static void saveIdeStartupScenario(@NotNull StartupScenario scenario) {
    StringPreference pref = PreferencesWrapper.getInstance().getStringPref("ide.startup-scenario", null);
    String currentValue = pref.getValue();
    if (!scenario.name.equals(currentValue)) {
      log.trace("Old value of startup scenario is {}, setting it to {}", currentValue, scenario.name);
      pref.setValue(scenario.name);
    }
    saveIdeStartupSettingsVisitedWhileActivated();
  }

  /**
   * Stores timestamp for the first time when IDE Startup settings page was visited in a state of being activated.
   */
  public static void saveIdeStartupSettingsVisitedWhileActivated() {
    LongPreference pref = PreferencesWrapper.getInstance()
        .getLongPref(IDE_STARTUP_SCENARIO_TIMESTAMP, 0L);
    if (!pref.isPresent()) { // only save if not already visited
      LicensingStatus licenseStatus = Watcher.getLastLicensingStatus();
      if (licenseStatus != null && licenseStatus.isValid()) { // only saving if license is fine
        log.debug("Storing fact that we've visited startup settings while activated");
        pref.setValue(System.currentTimeMillis());
      }
    }
  }

  public static boolean hasVisitedIdeStartupSettingsWhileActivated() {
    boolean result = PreferencesWrapper.getInstance().getPrefs().getBytes(IDE_STARTUP_SCENARIO_TIMESTAMP, null) != null;
    log.trace("Has visited startup settings: {}", result);
    return result;
  }

  public static final String SEEN_FIRST_RELOAD_NOTIFICATION = "ide.hasSeenFirstReloadNotification";

  public static void updateGriffinAutoswitchPrefs() {
    PreferencesWrapper.getInstance().getPrefs().run(new PreferencesTransaction()
      .putLong("ide.agent.autoswitch.time", System.currentTimeMillis())
      .put("ide.agent.autoswitch.reason", "app-server-jdk")
    );
  }
}
