// Stand-in for JDeveloper's API (oracle.javatools.data.PropertyStorage): something that keeps properties.
package oracle.javatools.data;

public interface PropertyStorage {

  HashStructure getProperties();
}
