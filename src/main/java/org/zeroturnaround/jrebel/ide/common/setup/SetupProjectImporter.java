/*
 * Contract for importers that apply a list of setup project entries.
 */
package org.zeroturnaround.jrebel.ide.common.setup;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface SetupProjectImporter {
  void importProjects(@NotNull List<SetupImportProject> setupImportProjects);
}
