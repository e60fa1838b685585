/*
 * Reads a setup JSON file from the user's home directory, if one is there, and applies its remote
 * servers and projects to the IDE. init builds a one-off instance and runs it. run checks that the
 * file exists, and importSetupData parses it once. Servers are added only when no earlier
 * successful import timestamp is stored, and new projects go to the injected importer. Servers are
 * filtered by URL against existing configurations and against servers already accepted from the
 * same file; projects are filtered by name within the file and against the shared cache of
 * processed names. Timestamps are written only after the whole import finishes without an
 * ImportException.
 */
package org.zeroturnaround.jrebel.ide.common.utils.setup;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.util.ServerConfigurationValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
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
   * Storage key whose positive value marks that servers were already imported; it is read before
   * the server step and written after a successful run.
   */
  private static final String KEY_IMPORT_SUCCESS_TIMESTAMP = "com.talnolio.jrebel.remote.import.SuccessTimestamp";

  public static final String FILE_NAME = "jr-setup.json";

  private final RemotingContext context;
  private final SetupProjectImporter setupProjectImporter;
  private final SetupJsonImportParser parser = new SetupJsonImportParser();

  private SetupJsonImport(RemotingContext context, @NotNull SetupProjectImporter setupProjectImporter) {
    this.context = context;
    this.setupProjectImporter = setupProjectImporter;
  }

  public static void init(RemotingContext context, @NotNull SetupProjectImporter setupProjectImporter) {
    new SetupJsonImport(context, setupProjectImporter).run();
  }

  /**
   * A missing path or a directory just logs at debug level and returns, so no timestamp is
   * written. On ImportException the timestamps also stay unset, so a later call still attempts the
   * server import.
   */
  private void run() {
    File file = getMigrationFile();

    if (!file.isFile()) {
      log.debug("{} is not a file", file);
      return;
    }

    try {
      importSetupData(file);
      // Reached only if importSetupData threw nothing, so a parse failure leaves both timestamps
      // untouched.
      updateTimestamps();
      log.info("completed import");
    }
    catch (ImportException e) {
      log.error("Failed import {}", file, e);
      consoleLog.error("Failed to parse {}. Configuration not applied.", FILE_NAME);
      return;
    }

  }

  /**
   * Any stored value above zero counts as imported; the default of 0 applies when the key is
   * absent.
   */
  private boolean alreadyImportedRemoteServers() {
    long importTimestamp = IdeInstance.getInstance().storage().getProperty(KEY_IMPORT_SUCCESS_TIMESTAMP, 0L);
    if (importTimestamp > 0) {
      log.debug("Has already ran the migration of Remote Servers.");
      return true;
    }
    return false;
  }

  /**
   * The IDE storage and the preferences receive the same millisecond value.
   */
  private void updateTimestamps() {
    long now = System.currentTimeMillis();
    IdeInstance.getInstance().storage().setProperty(KEY_IMPORT_SUCCESS_TIMESTAMP, now);

    PreferencesWrapper.getInstance().getPrefs().putLong("ide.settings-imported", now);
  }

  /**
   * Only the server step is gated by the timestamp; projects are processed on every run, and
   * filterOutAlreadyImportedProjects keeps repeats out.
   */
  private void importSetupData(@NotNull File file) throws ImportException {
    SetupJsonImportParseResult parseResult = parser.parse(file);

    if (!alreadyImportedRemoteServers()) {
      importServers(parseResult.getServers());
    }

    importProjects(parseResult.getProjects());

  }

  private void importServers(@NotNull List<RemoteServerConfiguration> parsedServers) {
    List<RemoteServerConfiguration> serversToAdd = getUniqueServers(parsedServers);
    context.getConfigurations().added(serversToAdd);
  }

  private void importProjects(@NotNull List<SetupImportProject> parsedProjects) {
    List<SetupImportProject> uniqueProjects = getUniqueProjects(parsedProjects);
    List<SetupImportProject> projectsToAdd = filterOutAlreadyImportedProjects(uniqueProjects);

    if (!projectsToAdd.isEmpty()) {
      setupProjectImporter.importProjects(projectsToAdd);
    }
  }

  /**
   * Example: configuration already has URL A and the file lists A, B, B. A is skipped as existing
   * in configuration, the first B is added, and the second B is skipped as a duplicate in the
   * JSON. Both skips emit the same console warning, and the result is [B].
   */
  @NotNull
  private List<RemoteServerConfiguration> getUniqueServers(@NotNull List<RemoteServerConfiguration> newServers) {
    List<RemoteServerConfiguration> existingServers = context.getConfigurations().getInstanceServers();
    List<RemoteServerConfiguration> serversToAdd = new ArrayList<RemoteServerConfiguration>();
    for (RemoteServerConfiguration newServer : newServers) {
      if (isUniqueUrl(newServer, existingServers)) {
        if (isUniqueUrl(newServer, serversToAdd)) {
          consoleLog.info("Added JRebel remote server from {} with URL {}.", FILE_NAME, newServer.getUrl());
          serversToAdd.add(newServer);
          // continue bypasses the warning below, which both rejection branches share.
          continue;
        }
        else {
          log.debug("Server with identical url in json, skipping {}", newServer);
        }
      }
      else {
        log.debug("Server with identical url in configuration, skipping {}", newServer);
      }
      consoleLog.warn("Adding JRebel remote server from {} failed: server with this URL already exists ({})", FILE_NAME, newServer.getUrl());
    }
    return serversToAdd;
  }

  /**
   * The comparison rule belongs to ServerConfigurationValidator; only the server's URL is passed.
   */
  private boolean isUniqueUrl(@NotNull RemoteServerConfiguration server, @NotNull List<RemoteServerConfiguration> serversToCheck) {
    return ServerConfigurationValidator.isUniqueUrl(server.getUrl(), serversToCheck);
  }

  /**
   * Keeps the first project for each name and preserves order, so names x, y, x give the first x
   * and then y.
   */
  @NotNull
  private List<SetupImportProject> getUniqueProjects(@NotNull List<SetupImportProject> parsedProjects) {
    List<SetupImportProject> uniquelyNamedProjects = new ArrayList<SetupImportProject>();
    Set<String> existingProjectNames = new HashSet<String>();
    for (SetupImportProject parsedProject : parsedProjects) {
      String projectName = parsedProject.getName();
      if (!existingProjectNames.contains(projectName)) {
        existingProjectNames.add(projectName);
        uniquelyNamedProjects.add(parsedProject);
      }
      else {
        log.debug("Project with identical name already in json, skipping {}", parsedProject);
      }
    }
    return uniquelyNamedProjects;
  }

  /**
   * Drops projects whose name is in the cache's processed-name set, which is fetched once before
   * the loop.
   */
  @NotNull
  private List<SetupImportProject> filterOutAlreadyImportedProjects(@NotNull List<SetupImportProject> parsedProjects) {
    List<SetupImportProject> projectsToAdd = new ArrayList<SetupImportProject>();
    Set<String> processedProjectNames = SetupImportProjectsCache.getInstance().getProcessedProjectNames();
    for (SetupImportProject project : parsedProjects) {
      if (!processedProjectNames.contains(project.getName())) {
        projectsToAdd.add(project);
      }
      else {
        log.debug("Already imported JRebel for project. Skipping {}", project.getName());
      }
    }
    return projectsToAdd;
  }

  /**
   * The file name is fixed; only the folder comes from JRebelConfiguration.
   */
  @NotNull
  private File getMigrationFile() {
    File folder = JRebelConfiguration.getUserHomeDir();
    return new File(folder, FILE_NAME);
  }
}
