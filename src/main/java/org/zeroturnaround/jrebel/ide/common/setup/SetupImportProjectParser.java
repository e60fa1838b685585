/*
 * Turns a JSON array of project entries into SetupImportProject objects for a setup import, and
 * rejects the whole import on the first bad entry. Each element goes through jsonToProject, which
 * reads the fields, and then through validateProjectConfiguration, which checks that the flags fit
 * together. Problems end as an ImportException, and a missing required field is logged first.
 */
package org.zeroturnaround.jrebel.ide.common.setup;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SetupImportProjectParser {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SetupImportProjectParser.class);

  private static final String NAME = "name";
  private static final String ENABLE_JREBEL = "enableJRebel";
  private static final String ENABLE_REMOTE_SERVER_SUPPORT = "enableRemoteServerSupport";
  private static final String OVERWRITE_REBEL_XML = "overwriteRebelXml";
  private static final String OVERWRITE_REBEL_REMOTE_XML = "overwriteRebelRemoteXml";
  private static final String OVERRIDE_CONFIGURATION_FILE_LOCATION = "overrideConfigurationFileLocation";
  private static final String CONFIGURATION_FILE_LOCATION = "configurationFileLocation";

  @NotNull
  public static List<SetupImportProject> loadFromJsonArray(@NotNull JSONArray array) throws ImportException {
    List<SetupImportProject> projects = new ArrayList<SetupImportProject>();
    // Output keeps the array's order, and an empty array gives an empty list. Any failure ends the
    // loop, so no partial list is ever returned.
    for (Object projectObject : array) {
      SetupImportProject project = jsonToProject((JSONObject)projectObject);
      if (project == null) {
        throw new ImportException(String.format("Failed to parse project from %s", projectObject));
      }

      validateProjectConfiguration(project);
      projects.add(project);
    }

    return projects;
  }

  @Nullable
  private static SetupImportProject jsonToProject(@NotNull JSONObject json) throws ImportException {
    String name = JsonImportUtil.getString(json, NAME);
    // Its null fallback makes enableJRebel required: a null here is rejected below, while the
    // other flags fall back to false.
    Boolean enableJRebel = JsonImportUtil.getBoolean(json, ENABLE_JREBEL, null);
    if (name == null) {
      log.error("Couldn't parse project name from {}", json);
      // A null result makes loadFromJsonArray throw with the raw JSON in the message, after this
      // log entry.
      return null;
    }

    if (enableJRebel == null) {
      log.error("Couldn't parse enableJRebel from {}", json);
      return null;
    }

    boolean enableRemoteServerSupport = JsonImportUtil.getBoolean(json, ENABLE_REMOTE_SERVER_SUPPORT, false);
    boolean overwriteRebelXml = JsonImportUtil.getBoolean(json, OVERWRITE_REBEL_XML, false);
    boolean overwriteRebelRemoteXml = JsonImportUtil.getBoolean(json, OVERWRITE_REBEL_REMOTE_XML, false);

    boolean overrideConfigurationFileLocation = JsonImportUtil.getBoolean(json, OVERRIDE_CONFIGURATION_FILE_LOCATION, false);
    // This may stay null; it is only checked when overrideConfigurationFileLocation is true.
    String configurationFileLocation = JsonImportUtil.getString(json, CONFIGURATION_FILE_LOCATION);

    return new SetupImportProject(name, enableJRebel, enableRemoteServerSupport, overwriteRebelXml, overwriteRebelRemoteXml,
                                  overrideConfigurationFileLocation, configurationFileLocation);
  }

  private static void validateProjectConfiguration(@NotNull final SetupImportProject project) throws ImportException {
    // Remote server support depends on JRebel. For example, enableRemoteServerSupport true with
    // enableJRebel false is rejected.
    if (project.isEnableRemoteServerSupport() && !project.isEnableJRebel()) {
      throw new ImportException(String.format("Invalid configuration for project %s. Remote server support enabled, but JRebel disabled.",
                                              project.getName()));
    }

    // A location given without the override flag still passes; only an override with no location
    // fails.
    if (project.isOverrideConfigurationFileLocation() && project.getConfigurationFileLocation() == null) {
      throw new ImportException(String.format(
          "Invalid configuration for project %s. Configuration file location overridden, but location is null.", project.getName())
      );
    }
  }
}
