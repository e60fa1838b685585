// Stand-in for JDeveloper's API (oracle.ide.model.Project): a project is a folder holding its .jpr file; the .jpr
// keeps the project's properties.
package oracle.ide.model;

import java.io.File;

import oracle.javatools.data.HashStructure;
import oracle.javatools.data.PropertyStorage;

public class Project implements PropertyStorage {

  private final File jprFile;
  private final HashStructure properties;

  /** Stand-in only: the project of a .jpr file. */
  public Project(File jprFile) {
    this.jprFile = jprFile.getAbsoluteFile();
    this.properties = new HashStructure(this.jprFile);
  }

  /** The file name, e.g. {@code Model.jpr}. */
  public String getShortLabel() {
    return jprFile.getName();
  }

  public String getBaseDirectory() {
    return jprFile.getParent();
  }

  @Override
  public HashStructure getProperties() {
    return properties;
  }

  @Override
  public String toString() {
    return getShortLabel();
  }
}
