/*
 * Implements the project importer as a no-op that only logs a warning naming the current IDE, so
 * any setup projects passed to it are ignored.
 */
package org.zeroturnaround.jrebel.ide.common.setup;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class DisabledSetupProjectImporter implements SetupProjectImporter {
  /**
   * The logger is fetched once from the client adapter when the class loads.
   */
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(DisabledSetupProjectImporter.class);

  @Override
  public void importProjects(@NotNull final List<SetupImportProject> setupImportProjects) {
    // The list is never read, even when empty or null.
    log.warn("Importing projects from setup json file is not implemented for {}", JRebelClientAdapter.getInstance().getClientSettings().getIdeName());
  }
}
