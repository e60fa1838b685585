// Stand-in for JDeveloper's API (oracle.ide.Addin): an extension's start-up class, named in its extension.xml.
package oracle.ide;

public interface Addin {

  void initialize();
}
