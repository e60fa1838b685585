// Stand-in for JDeveloper's API (oracle.ide.model.Workspaces): the workspaces open in the IDE.
package oracle.ide.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Workspaces {

  private final List<Workspace> workspaces = new CopyOnWriteArrayList<>();

  public List<Workspace> workspaces() {
    return workspaces;
  }

  /** Stand-in only. */
  public void add(Workspace workspace) {
    workspaces.add(workspace);
  }
}
