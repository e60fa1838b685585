// Stand-in for JDeveloper's API (oracle.ide.IdeEvent): an event of the IDE's life.
package oracle.ide;

import java.util.EventObject;

public class IdeEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  public IdeEvent(Object source) {
    super(source);
  }
}
