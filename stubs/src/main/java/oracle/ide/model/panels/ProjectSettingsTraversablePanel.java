// Stand-in for JDeveloper's API (oracle.ide.model.panels.ProjectSettingsTraversablePanel): a page of the project
// properties dialog, editing the project's property storage.
package oracle.ide.model.panels;

import oracle.ide.model.Project;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.javatools.data.PropertyStorage;

public abstract class ProjectSettingsTraversablePanel extends DefaultTraversablePanel {

  private static final long serialVersionUID = 1L;

  @Override
  public final void onEntry(TraversableContext tc) {
    onProjectPanelEntry(tc);
  }

  protected void onProjectPanelEntry(TraversableContext tc) {
  }

  /** True when the page edits settings of this user only. */
  public boolean isUserOnly() {
    return false;
  }

  protected PropertyStorage getPropertyData(TraversableContext tc) {
    return tc.getPropertyStorage();
  }

  protected static Project getProject(TraversableContext tc) {
    return tc.getProject();
  }
}
