/*
 * Remembers across IDE sessions the names of setup projects already imported, persisting them in
 * IDE storage as a JSON array string under a fixed key. The lazily created singleton loads the set
 * once on first access; markProjectAsImported adds a name and rewrites the whole set only when the
 * name was new, and getProcessedProjectNames exposes a read-only view. Storage and parse failures
 * are logged, leaving an empty or unchanged set instead of propagating.
 */
package org.zeroturnaround.jrebel.ide.common.setup;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SetupImportProjectsCache {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SetupImportProjectsCache.class);
  /**
   * Names saved under a different key are not read back.
   */
  private static final String PROJECTS_STORAGE_KEY = "com.talnolio.jrebel.ide.SetupJsonSuccessfullyImportedProjects";

  private static SetupImportProjectsCache instance;

  private final Set<String> processedProjectNames;

  private SetupImportProjectsCache() {
    processedProjectNames = loadFromIdeStorage();
  }

  @NotNull
  public static synchronized SetupImportProjectsCache getInstance() {
    if (instance == null) {
      instance = new SetupImportProjectsCache();
    }
    return instance;
  }

  private Set<String> loadFromIdeStorage() {
    try {
      String projectsAsString = IdeInstance.getInstance().storage().getString(PROJECTS_STORAGE_KEY);
      if (projectsAsString != null && !projectsAsString.isEmpty()) {
        // A value that is not an array makes this cast throw, which the catch logs before
        // returning an empty set.
        JSONArray projectsArray = (JSONArray)JSONValue.parse(projectsAsString);
        if (projectsArray != null) {
          return readProjectNamesFromJsonArray(projectsArray);
        }
      }
    } catch (Exception e) {
      log.error("Unable to read setup json imported projects from IdeStorage due to exception", e);
    }

    return new HashSet<String>();
  }

  @NotNull
  private Set<String> readProjectNamesFromJsonArray(@NotNull JSONArray projectsArray) {
    Set<String> names = new HashSet<String>();
    for (Object nameObject : projectsArray) {
      // Entries that are not strings, such as numbers, are skipped without logging.
      if (nameObject instanceof String) {
        names.add((String)nameObject);
      }
    }

    return names;
  }

  private void saveToIdeStorage() {
    try {
      // Copies the set into a list for serialisation; e.g. names a and b are stored as ["a","b"]
      // in the set's iteration order.
      IdeInstance.getInstance().storage().setString(PROJECTS_STORAGE_KEY, JSONArray.toJSONString(new ArrayList<String>(processedProjectNames)));
    } catch (Exception e) {
      log.error("Failed to save successfully imported setup json project names to IdeStorage due to exception", e);
    }
  }

  @NotNull
  public Set<String> getProcessedProjectNames() {
    // View backed by the live set, so later marks show up in it.
    return Collections.unmodifiableSet(processedProjectNames);
  }

  public void markProjectAsImported(@NotNull SetupImportProject project) {
    // add returns false for a name already present, which skips a redundant storage write.
    if (processedProjectNames.add(project.getName())) {
      saveToIdeStorage();
    }
  }
}
