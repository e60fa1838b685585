/*
 * Rebuilds part of the project context menu each time it is about to show. A placeholder item is
 * removed if its command is registered and the item is present, and a submenu holding the project
 * enable/disable action is added. Hiding the menu and the default action are left untouched.
 */
package com.talnolio.jrebel.ide.jdev.config.project;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JMenu;

import oracle.ide.Context;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.IdeAction;

/**
 * Replaces the placeholder menu item with a JRebel submenu holding the project enable/disable action.
 */
public class JRebelContextMenuListener implements ContextMenuListener {

  private final ImageIcon jrebelIcon = new ImageIcon(getClass().getResource("/icons/jrebel_16x16.png"));

  @Override
  public void menuWillShow(ContextMenu contextMenu) {
    removePlaceholderMenuItemIfPresent(contextMenu);
    addProjectContextMenu(contextMenu);
  }

  private void removePlaceholderMenuItemIfPresent(ContextMenu contextMenu) {
    Integer placeholderCmdId = JRebelContextMenuPlaceholderCommand.actionId();
    // The placeholder is looked up only when its id resolves, and it is removed only when the item
    // is actually found in the menu.
    if (placeholderCmdId != null) {
      Component placeholderMenuItem = contextMenu.getChildById(contextMenu.getGUI(true), placeholderCmdId);
      if (placeholderMenuItem != null) {
        contextMenu.remove(placeholderMenuItem);
      }
    }
  }

  private void addProjectContextMenu(ContextMenu contextMenu) {
    JMenu jrebelMenu = contextMenu.createMenu("JRebel", 0f);
    jrebelMenu.setIcon(jrebelIcon);
    // actionId() throws IllegalStateException if the project command is not registered, which
    // would abort showing the menu.
    jrebelMenu.add(contextMenu.createMenuItem(IdeAction.find(EnableDisableJRebelProjectCommand.actionId())));
    contextMenu.add(jrebelMenu, 100f);
  }

  @Override
  public void menuWillHide(ContextMenu contextMenu) {
    // Nothing to do here
  }

  @Override
  public boolean handleDefaultAction(Context context) {
    // Never claims the default action for a context.
    return false;
  }
}
