// Stand-in for JDeveloper's API (oracle.ide.controller.ContextMenuListener): told when a context menu shows.
package oracle.ide.controller;

import oracle.ide.Context;

public interface ContextMenuListener {

  void menuWillShow(ContextMenu contextMenu);

  void menuWillHide(ContextMenu contextMenu);

  boolean handleDefaultAction(Context context);
}
