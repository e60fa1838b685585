package org.zeroturnaround.jrebel.client.config;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelFileLayout;
import com.talnolio.javarebel.conf.RebelPropertyResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.options.ComputedOption;
import org.zeroturnaround.common.options.IOption;
import org.zeroturnaround.common.options.InvertedBooleanOption;
import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JRebelConfiguration {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelConfiguration.class);

  public static final String CUSTOM_PROP_REBEL_NOTIFICATION_URL = "rebel.notification.url";

  /**
   * Holder idiom: the instance, and its init() file read, are created on the first getDefault()
   * call.
   */
  private static class Holder {
    private static final JRebelConfiguration instance = new JRebelConfiguration();
  }

  // this is used to suppress saves when propsUpdated() is called
  // or when GUI initially populates values from settings
  private volatile boolean loading = false;

  private volatile boolean disableScheduleSave = false;

  private final List<Property> customProperties = Collections.synchronizedList(new ArrayList<Property>());

  // stores the last-known state of the properties file
  // so we can determine which properties were actually updated
  private final Properties lastKnownPropsInFile = new Properties();

  private final List<Option<?>> options;

  private final Option<File> licenseFile = Option.file("rebel.license");
  private final Option<Integer> avgRedeployTime = Option.intWithDefault("rebel.stats.time", 146);
  /**
   * Defaults to the older "rebel.disable_update" setting when the newer key is absent.
   */
  private final Option<Boolean> disableUpdate = Option.boolWithDefault("rebel.disable_version_update_check", RebelConf.getBooleanOrDefault("rebel.disable_update", false));
  private final IOption<Boolean> updateChecksEnabled = new InvertedBooleanOption(disableUpdate);
  private final Option<Boolean> usageReportingEnabled = Option.boolWithDefault("rebel.usage_reporting", true);
  private final Option<File> logFile = Option.fileWithDefaultForceSave("rebel.log.file", getDefaultLogFile());
  private final Option<String> rebelLog = Option.stringWithDefault("rebel.log", "info");
  private final IOption<LogLevel> logLevel = new ComputedOption<LogLevel, String>(rebelLog) {
    @Override
    public LogLevel apply(String value) {
      return LogLevel.fromPropertyValue(value);
    }

    @Override
    public String unapply(LogLevel logLevel) {
      return logLevel.propertyValue;
    }
  };
  private final Option<Boolean> performanceLogging = Option.boolWithDefault("rebel.log.perf", false);
  private final Option<Boolean> consoleLogging = Option.boolWithDefault("rebel.log.echo", false);
  private final Option<Integer> logThreadDumpingInterval = Option.intWithDefault("rebel.log.dump_stack_traces", 0);
  private final Option<Boolean> requestLogging = Option.boolWithDefault("rebel.log.request", false);
  /**
   * Values correspond to PREFERRED_LICENSE_FILE (0) and PREFERRED_LICENSE_LICENSE_SERVER (1); the
   * default is the license server.
   */
  private final Option<Integer> preferredLicense = Option.intWithDefault("rebel.preferred.license", 1);

  public static final int PREFERRED_LICENSE_FILE = 0;
  public static final int PREFERRED_LICENSE_LICENSE_SERVER = 1;

  private final Option<String> licenseServerEmail = Option.stringWithDefault("rebel.license.email", null);
  private final Option<String> licenseServerUrl = Option.stringWithDefault("rebel.license.url", null);

  private final Option<Integer> offlineLeaseDuration = Option.intWithDefault("rebel.ide.offline_lease_duration", 7);

  private final Option<String> autoEnableForProjects = Option.stringWithDefault("rebel.ide.autoenable_projects", null);

  private final Option<Boolean> restoreMissingRebelXml = Option.boolWithDefault("rebel.ide.restore_missing_rebel_xml", true);
  private final Option<Boolean> allowBuildInfo = Option.boolWithDefault("rebel.ide.build_info", true);

  private JRebelConfiguration() {
    // These two options are written to the file even when left at their default.
    preferredLicense.setWriteDefault(true);
    rebelLog.setWriteDefault(true);
    // Only options in this list are loaded and saved. updateChecksEnabled and logLevel are views
    // over disableUpdate and rebelLog, so they are not listed.
    options = Arrays.asList(
      licenseFile,
      licenseServerUrl,
      preferredLicense,
      licenseServerEmail,
      avgRedeployTime,
      disableUpdate,
      usageReportingEnabled,
      logFile,
      rebelLog,
      performanceLogging,
      consoleLogging,
      logThreadDumpingInterval,
      requestLogging,
      offlineLeaseDuration,
      autoEnableForProjects,
      restoreMissingRebelXml,
      allowBuildInfo);

    // Registered before init(), and init() sets loading, so the first load does not trigger a
    // save.
    for (Option<?> option : options) {
      option.addValueChangedListener(changedOption -> scheduleSave());
    }

    init();
  }

  public static File getUserHomeDir() {
    return RebelFileLayout.getPreferredMetaDataDir();
  }

  public static File getDefaultLogFile() {
    return new File(getUserHomeDir(), "jrebel.log");
  }

  public static JRebelConfiguration getDefault() {
    return Holder.instance;
  }

  /**
   * Suppresses save to disk (of some of the properties)
   *
   * @param b true to suppress scheduled saves
   */
  public void setDisableScheduleSave(boolean b) {
    disableScheduleSave = b;
  }

  /**
   * Returns the custom property getValue.
   * First tries to get system property with that name,
   * then customProperties
   *
   * @param key name of the property
   * @return property getValue or null
   */
  @Nullable
  public String getCustomProperty(String key) {
    String value = System.getProperty(key);
    if (value == null) {
      // Iterating a synchronized list requires holding its lock.
      synchronized (customProperties) {
        for (Property p : customProperties) {
          // No break, so with duplicate keys the last match wins. A system property always takes
          // precedence.
          if (p.getKey().equals(key)) {
            value = p.getValue();
          }
        }
      }
    }
    if (value == null) return null;
    return value.trim();
  }

  public void init() {
    // While loading is set, scheduleSave() ignores the change events fired by loading values;
    // finally clears the flag even if loading throws.
    loading = true;

    try {
      RebelPropertyResolver freshProps = RebelConf.getPropertyResolver();
      freshProps.load();
      propsUpdated(freshProps.getFileProperties());
    }
    finally {
      loading = false;
    }

    log.debug("Current JRebel agent log level: " + logLevel.getValue());
  }

  @NotNull
  public File getConfigurationFile() {
    return new File(getUserHomeDir(), "jrebel.properties");
  }

  /**
   * Returns the directory given by the "rebel.temp.dir" custom property if it is set,
   * otherwise the default system temp directory.
   *
   * @return the temp dir
   */
  @NotNull
  public File getTempDirectory() {
    String systemTemp = System.getProperty("java.io.tmpdir");
    String temp = StringUtils.defaultString(getCustomProperty("rebel.temp.dir"), systemTemp);
    log.debug("Using {} as temp dir", temp);
    return new File(temp);
  }

  /**
   * Average redeploy time for the project
   */
  public Option<Integer> avgRedeployTime() {
    return avgRedeployTime;
  }

  public IOption<Boolean> updateChecksEnabled() {
    return updateChecksEnabled;
  }

  public IOption<Boolean> usageReportingEnabled() {
    return usageReportingEnabled;
  }

  public IOption<Integer> preferredLicense() {
    return preferredLicense;
  }

  public Option<File> licenseFile() {
    return licenseFile;
  }

  public IOption<File> logFile() {
    return logFile;
  }

  public String getLogDir() {
    return logFile.getValueOrDefault().getParent();
  }

  public Option<String> rebelLog() {
    return rebelLog;
  }

  public IOption<LogLevel> logLevel() {
    return logLevel;
  }

  public IOption<Boolean> performanceLogging() {
    return performanceLogging;
  }

  public IOption<Boolean> consoleLogging() {
    return consoleLogging;
  }

  public Option<Integer> logThreadDumpingInterval() {
    return logThreadDumpingInterval;
  }

  public IOption<Boolean> requestLogging() {
    return requestLogging;
  }

  public Option<String> licenseServerEmail() {
    return licenseServerEmail;
  }

  public Option<String> licenseServerUrl() {
    return licenseServerUrl;
  }

  public Option<Integer> offlineLeaseDuration() {
    return offlineLeaseDuration;
  }

  /**
   * Returns the live synchronized list, so callers iterating it must synchronize on it.
   */
  public List<Property> getCustomProperties() {
    return customProperties;
  }

  public Option<String> autoEnableSavedForProjects() {
    return autoEnableForProjects;
  }

  public Option<Boolean> restoreMissingRebelXml() {
    return restoreMissingRebelXml;
  }

  public Option<Boolean> allowBuildInfo() {
    return allowBuildInfo;
  }

  /**
   * @param projectPathVariableId prefix to append to 'rebel.projectpath.'
   * @param projectPath location of the project
   */
  public void addProjectPathVariable(@NotNull String projectPathVariableId, @NotNull File projectPath) {
    // For example, id "app" gives the key "rebel.projectpath.app".
    final String projectPathVariable = "rebel.projectpath." + projectPathVariableId;
    final String projectAbsolutePath = projectPath.getAbsolutePath();
    boolean foundOldPath = false;

    synchronized (customProperties) {
      for (Property customProperty : customProperties) {
        if (customProperty.getKey().equals(projectPathVariable)) {
          // we found an existing well-known project path property.
          foundOldPath = true;

          // let's only update it, if new project location is different from the old one
          if (!customProperty.getValue().equals(projectAbsolutePath)) {
            customProperty.setValue(projectAbsolutePath);
          }

          break;
        }
      }
    }

    if (!foundOldPath) {
      // could not find an old path
      addNewCustomProperty(projectPathVariable, projectAbsolutePath);

      // A new key needs an explicit save, since the listener only reacts to later changes.
      scheduleSave();
    }
  }

  private void addNewCustomProperty(@NotNull String name, @NotNull String value) {
    final Property property = new Property(name, value);

    // Any later change to this property schedules a save.
    property.addPropertyChangedListener(new IPropertyChangedListener() {
      public void propertyChanged(Property property) {
        scheduleSave();
      }
    });

    customProperties.add(property);
  }

  private void scheduleSave() {
    // Saves are skipped during loading or while disabled; otherwise the adapter saves
    // asynchronously.
    if (!loading && !disableScheduleSave) {
      JRebelClientAdapter.getInstance().asyncSaveConfiguration(this);
    }
  }

  /**
   * Runs synchronously (should be called from another thread)
   * <p/>
   * Fetches the freshest set of properties from the file system
   * and only updates properties there if the options changed.
   * <p/>
   * Otherwise uses the latest version of the property file, to prevent
   * some of the other updated properties vanishing
   */
  public void save() {
    // Merges against the file as it is now: only keys whose value differs from the last loaded
    // state overwrite it, so edits made to the file by others survive.
    try {
      RebelPropertyResolver freshProps = RebelConf.getPropertyResolver();
      freshProps.load();

      Properties ideProps = currentIdeProps();
      for (String key : ideProps.stringPropertyNames()) {
        String myPropValue = ideProps.getProperty(key);
        String basePropValue = lastKnownPropsInFile.getProperty(key);

        // A key that is new to the file (null base) is always written.
        if (basePropValue != null && basePropValue.equals(myPropValue)) {
          // prop hasn't changed compared to last known state
          // keep the value already in the properties file
          continue;
        }

        // something changed, add this property to props-in-file
        freshProps.add(key, myPropValue);
      }

      // drop properties that were previously present but are no longer set by the plugin
      for (String key : lastKnownPropsInFile.stringPropertyNames()) {
        // Removes keys that were in the file at the last load but that the options and custom
        // properties no longer produce.
        if (ideProps.getProperty(key) == null) {
          freshProps.remove(key);
        }
      }

      freshProps.store("Saved by JRebel IDE Plugin");

      // Resets the baseline and reloads options and custom properties from what was just stored.
      propsUpdated(freshProps.getFileProperties());
    } catch (Exception e) {
      log.error("Updating properties failed with: " + e, e);
    }
  }

  private Properties currentIdeProps() {
    Properties saveProps = new Properties();

    for (Option<?> option : options) {
      option.saveIn(saveProps);
    }

    synchronized (customProperties) {
      if (customProperties.size() > 0) {
        // Added after the options, so a custom property with an option's key overrides the
        // option's value.
        for (Property prop : customProperties) {
          saveProps.setProperty(prop.getKey(), prop.getValue());
        }
      }
    }

    return saveProps;
  }

  /**
   * Copies the file state into the baseline before option keys are removed from props, so save()
   * compares against every key in the file. Note that props itself is modified.
   */
  private void propsUpdated(@NotNull Properties props) {
    lastKnownPropsInFile.clear();
    lastKnownPropsInFile.putAll(props);

    for (Option<?> option : options) {
      option.loadFrom(props);
      props.remove(option.getName());
    }

    // Rebuilt from scratch; each new Property gets a fresh save listener.
    customProperties.clear();
    // Whatever is left after removing option keys becomes a custom property, so an Option missing
    // from the options list would reappear here.
    for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
      String key = (String) keys.nextElement();

      // ignore internal property
      if ("rebel.properties.version".equals(key)) continue;

      addNewCustomProperty(key, props.getProperty(key));
    }
  }
}
