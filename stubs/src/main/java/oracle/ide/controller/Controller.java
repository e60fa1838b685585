// Stand-in for JDeveloper's API (oracle.ide.controller.Controller): updates an action before it shows and handles it
// when invoked (true: handled, false: the action's command runs).
package oracle.ide.controller;

import oracle.ide.Context;

public interface Controller {

  boolean update(IdeAction action, Context context);

  boolean handleEvent(IdeAction action, Context context);
}
