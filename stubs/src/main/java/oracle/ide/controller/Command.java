// Stand-in for JDeveloper's API (oracle.ide.controller.Command): what an action does when no controller handles it.
package oracle.ide.controller;

public abstract class Command {

  public static final int OK = 0;

  protected Command(int id) {
  }

  public abstract int doit() throws Exception;
}
