// Stand-in for JDeveloper's API (oracle.ide.Context): what an action works on (the selected workspace and project).
package oracle.ide;

import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

public final class Context {

  private final Workspace workspace;
  private final Project project;

  public Context(Workspace workspace, Project project) {
    this.workspace = workspace;
    this.project = project;
  }

  public Workspace getWorkspace() {
    return workspace;
  }

  public Project getProject() {
    return project;
  }
}
