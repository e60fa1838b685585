/*
 * Imports remote server and project setup from jr-setup.json in the user's home directory. init()
 * runs the import once on the calling thread: the parser reads the file, servers are added only if
 * no earlier successful import timestamp is stored, and projects are filtered and imported on
 * every run. Servers are dropped when their URL matches an already configured server or an earlier
 * entry in the file. Projects are dropped when their name repeats in the file or is listed as
 * processed in SetupImportProjectsCache. After a successful import, the time is written both to
 * IDE storage and to the ide.settings-imported preference.
 */
package com.talnolio.jrebel.remoting.util.setup;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.StorageProperty;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.util.ServerConfigurationValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.setup.ImportException;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProject;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProjectsCache;
import org.zeroturnaround.jrebel.ide.common.setup.SetupProjectImporter;

public class SetupJsonImport {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SetupJsonImport.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(SetupJsonImport.class);
  /**
   * Storage key whose positive value marks that remote servers were already imported; its default
   * of 0 means no import yet.
   */
  private static final String KEY_IMPORT_SUCCESS_TIMESTAMP = "com.talnolio.jrebel.remote.import.SuccessTimestamp";
  public static final String FILE_NAME = "jr-setup.json";

  private final SetupProjectImporter setupProjectImporter;
  private final SetupJsonImportParser parser = new SetupJsonImportParser();

  private SetupJsonImport(@NotNull SetupProjectImporter setupProjectImporter) {
    this.setupProjectImporter = setupProjectImporter;
  }

  public static void init(@NotNull SetupProjectImporter setupProjectImporter) {
    new SetupJsonImport(setupProjectImporter).run();
  }

  /**
   * A missing file, or a directory of that name, quietly ends the run. An ImportException is
   * logged and reported on the console with the timestamps left untouched, so a later run will
   * still attempt the server import.
   */
  private void run() {
    File migrationFile = getMigrationFile();
    if (!migrationFile.isFile()) {
      log.debug("{} is not a file", migrationFile);
      return;
    }

    try {
      importSetupData(migrationFile);
      updateTimestamps();
      log.info("completed import");
    }
    catch (ImportException e) {
      log.error("Failed import {}", migrationFile, e);
      consoleLog.error("Failed to parse {}. Configuration not applied.", FILE_NAME);
    }
  }

  /**
   * Any stored timestamp above zero counts as done; the default 0 from getImportTimestampProperty
   * means never imported.
   */
  private boolean alreadyImportedRemoteServers() {
    long importedTimestamp = getImportTimestampProperty().get();
    if (importedTimestamp > 0) {
      log.debug("Has already ran the migration of Remote Servers.");
      return true;
    }
    return false;
  }

  @NotNull
  private StorageProperty<Long> getImportTimestampProperty() {
    return IdeInstance.getInstance().storage().getLongProperty(KEY_IMPORT_SUCCESS_TIMESTAMP, 0L);
  }

  /**
   * Runs after every successful import, including runs that skipped servers, so the stored value
   * always moves to the latest success time.
   */
  private void updateTimestamps() {
    StorageProperty<Long> timestampProperty = getImportTimestampProperty();
    long timestamp = System.currentTimeMillis();
    timestampProperty.set(timestamp);
    PreferencesWrapper.getInstance().getPrefs().putLong("ide.settings-imported", timestamp);
  }

  private void importSetupData(@NotNull File migrationFile) throws ImportException {
    SetupJsonImportParseResult result = parser.parse(migrationFile);
    // Parsing comes first, so a malformed server entry fails the whole import even on runs where
    // servers are skipped here.
    if (!alreadyImportedRemoteServers()) {
      importServers(result.getServers());
    }
    importProjects(result.getProjects());
  }

  private void importServers(@NotNull List<RemoteServerConfiguration> inputServers) {
    List<RemoteServerConfiguration> servers = getUniqueServers(inputServers);
    // Called even when every server was filtered out, in which case it receives an empty list.
    RemoteServerConfigurations.getInstance().added(servers);
  }

  private void importProjects(@NotNull List<SetupImportProject> inputProjects) {
    List<SetupImportProject> projects = getUniqueProjects(inputProjects);
    projects = filterOutAlreadyImportedProjects(projects);
    // The importer is called only when at least one project survives both filters.
    if (!projects.isEmpty()) {
      setupProjectImporter.importProjects(projects);
    }
  }

  /**
   * Keeps the servers whose URL is neither configured already nor repeated earlier in the json.
   */
  @NotNull
  private List<RemoteServerConfiguration> getUniqueServers(@NotNull List<RemoteServerConfiguration> importedServers) {
    List<RemoteServerConfiguration> configuredServers =
        RemoteServerConfigurations.getInstance().getInstanceServers();
    List<RemoteServerConfiguration> uniqueServers = new ArrayList<RemoteServerConfiguration>();
    for (RemoteServerConfiguration jsonServer : importedServers) {
      boolean isInvalid = false;
      // The configured list is checked first, so a URL that is both configured and repeated in the
      // json is logged as configured. Example: entries a, b, a where a's URL is already configured
      // keep only b; with none configured they keep a and b.
      if (!isUniqueUrl(jsonServer, configuredServers)) {
        log.debug("Server with identical url in configuration, skipping {}", jsonServer);
        isInvalid = true;
      } else if (!isUniqueUrl(jsonServer, uniqueServers)) {
        log.debug("Server with identical url in json, skipping {}", jsonServer);
        isInvalid = true;
      }
      if (isInvalid) {
        // Both kinds of duplicate give the same console warning; only the debug log tells them
        // apart.
        consoleLog.warn("Adding JRebel remote server from {} failed: server with this URL already exists ({})", FILE_NAME, jsonServer.getUrl());
      } else {
        consoleLog.info("Added JRebel remote server from {} with URL {}.", FILE_NAME, jsonServer.getUrl());
        uniqueServers.add(jsonServer);
      }
    }
    return uniqueServers;
  }

  private boolean isUniqueUrl(@NotNull RemoteServerConfiguration jsonServer,
      @NotNull List<RemoteServerConfiguration> servers) {
    return ServerConfigurationValidator.isUniqueUrl(jsonServer.getUrl(), servers);
  }

  @NotNull
  private List<SetupImportProject> getUniqueProjects(@NotNull List<SetupImportProject> projects) {
    List<SetupImportProject> uniqueProjects = new ArrayList<SetupImportProject>();
    // The name set gives first-wins de-duplication in input order: projects named x, y, x keep the
    // first x and y.
    Set<String> uniqueNames = new HashSet<String>();
    for (SetupImportProject project : projects) {
      String projectName = project.getName();
      if (!uniqueNames.contains(projectName)) {
        uniqueNames.add(projectName);
        uniqueProjects.add(project);
      } else {
        log.debug("Project with identical name already in json, skipping {}", project);
      }
    }
    return uniqueProjects;
  }

  @NotNull
  private List<SetupImportProject> filterOutAlreadyImportedProjects(@NotNull List<SetupImportProject> projects) {
    List<SetupImportProject> filteredProjects = new ArrayList<SetupImportProject>();
    // Skips names the cache lists as processed. Duplicates within the file were already reduced to
    // their first occurrence before this filter.
    Set<String> processed = SetupImportProjectsCache.getInstance().getProcessedProjectNames();
    for (SetupImportProject project : projects) {
      String name = project.getName();
      if (!processed.contains(name)) {
        filteredProjects.add(project);
      } else {
        log.debug("Already imported JRebel for project. Skipping {}", project.getName());
      }
    }
    return filteredProjects;
  }

  @NotNull
  private File getMigrationFile() {
    File homeDir = JRebelCommon.getUserHomeDir();
    return new File(homeDir, FILE_NAME);
  }

}
