/*
 * Switches JRebel per project based on whether RebelXmlUtil finds a rebel.xml. If one exists it is
 * removed; otherwise one is generated. update only refreshes the menu label. handleEvent performs
 * the switch and then relabels. Both log an error and open the console when the context has no
 * project.
 */
package com.talnolio.jrebel.ide.jdev.config.project;

import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;
import com.talnolio.jrebel.ide.jdev.xml.RebelXmlUtil;

import javax.swing.Action;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.extension.RegisteredByExtension;
import oracle.ide.model.Project;

@RegisteredByExtension("com.talnolio.jrebel")
public final class EnableDisableJRebelProjectController implements Controller {

  private final static JRebelConsole consoleLog = JRebelConsole.getInstance();

  @Override
  public boolean update(final IdeAction ideAction, final Context context) {
    if (context.getProject() == null) {
      consoleLog.error("Context doesn't have a project");
      consoleLog.openConsole();
      return true;
    }
    setContextMenuText(ideAction, context.getProject());
    return true;
  }

  @Override
  public boolean handleEvent(final IdeAction ideAction, final Context context) {
    if (context.getProject() == null) {
      consoleLog.error("Context doesn't have a project");
      consoleLog.openConsole();
      return false;
    }
    Project project = context.getProject();
    try {
      // The presence of rebel.xml decides the direction. A project that already has one is
      // disabled by removing it; a project without one gets a new one.
      if (RebelXmlUtil.hasRebelXml(project)) {
        disableJRebel(project);
      }
      else {
        enableJRebel(project);
      }
      setContextMenuText(ideAction, project);
    } catch (Exception e) {
      consoleLog.error("", e);
      consoleLog.openConsole();
    }
    return false;
  }

  private void disableJRebel(final Project project) {
    consoleLog.info("Disabling JRebel for project: " + project);
    consoleLog.openConsole();
    RebelXmlUtil.removeRebelXml(project);
  }

  private void enableJRebel(final Project project) {
    consoleLog.info("Enabling JRebel for project: " + project);
    consoleLog.openConsole();
    RebelXmlUtil.generateRebelXml(project);
  }

  /**
   * hasRebelXml is read again here, so after a switch the label offers the opposite of the new
   * state.
   */
  private void setContextMenuText(final IdeAction ideAction, final Project project) {
    if (RebelXmlUtil.hasRebelXml(project)) {
      ideAction.putValue(Action.LONG_DESCRIPTION, "Disable JRebel");
      ideAction.putValue(Action.NAME, "Disable JRebel");
    }
    else {
      ideAction.putValue(Action.LONG_DESCRIPTION, "Enable JRebel");
      ideAction.putValue(Action.NAME, "Enable JRebel");
    }
  }
}
