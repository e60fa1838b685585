// Stand-in for JDeveloper's API (oracle.ide.model.Workspace): a workspace is a folder; its projects are the .jpr
// files in it and in its direct subfolders.
package oracle.ide.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Workspace {

  private final File dir;
  private final List<Project> projects = new ArrayList<>();

  /** Stand-in only: the workspace in a folder. */
  public Workspace(File dir) {
    this.dir = dir.getAbsoluteFile();
    addProjects(this.dir);
    File[] subdirs = this.dir.listFiles(File::isDirectory);
    if (subdirs != null) {
      java.util.Arrays.sort(subdirs);
      for (File sub : subdirs) {
        addProjects(sub);
      }
    }
  }

  private void addProjects(File folder) {
    File[] jprs = folder.listFiles((d, name) -> name.endsWith(".jpr"));
    if (jprs != null) {
      java.util.Arrays.sort(jprs);
      for (File jpr : jprs) {
        projects.add(new Project(jpr));
      }
    }
  }

  public List<Project> projects() {
    return Collections.unmodifiableList(projects);
  }

  /** Stand-in only: the project of that short label or name (without .jpr). */
  public Project findProject(String name) {
    for (Project p : projects) {
      if (p.getShortLabel().equals(name) || p.getShortLabel().equals(name + ".jpr")) {
        return p;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return dir.getName();
  }
}
