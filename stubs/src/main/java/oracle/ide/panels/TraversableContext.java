// Stand-in for JDeveloper's API (oracle.ide.panels.TraversableContext): what a settings page edits.
package oracle.ide.panels;

import oracle.ide.model.Project;
import oracle.javatools.data.PropertyStorage;

public final class TraversableContext {

  private final PropertyStorage storage;
  private final Project project;

  /** Stand-in only: a page of the IDE preferences (project null) or of a project's properties. */
  public TraversableContext(PropertyStorage storage, Project project) {
    this.storage = storage;
    this.project = project;
  }

  public PropertyStorage getPropertyStorage() {
    return storage;
  }

  /** Stand-in only. */
  public Project getProject() {
    return project;
  }
}
