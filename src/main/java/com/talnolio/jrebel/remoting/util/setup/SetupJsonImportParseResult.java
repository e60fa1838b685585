/*
 * Carries the servers and projects parsed from jr-setup.json from SetupJsonImportParser to
 * SetupJsonImport. It stores the lists it is given without copying them, and its getters return
 * those same list instances.
 */
package com.talnolio.jrebel.remoting.util.setup;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProject;

class SetupJsonImportParseResult {
  private final List<RemoteServerConfiguration> servers;
  private final List<SetupImportProject> projects;

  SetupJsonImportParseResult(@NotNull List<RemoteServerConfiguration> servers, @NotNull List<SetupImportProject> projects) {
    this.servers = servers;
    this.projects = projects;
  }

  @NotNull
  public List<RemoteServerConfiguration> getServers() {
    return servers;
  }

  @NotNull
  public List<SetupImportProject> getProjects() {
    return projects;
  }
}
