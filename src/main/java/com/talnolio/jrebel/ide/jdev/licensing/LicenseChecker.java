/*
 * Checks the licensing status once. It initialises the watcher, queries the licensing singleton
 * and shows a warning balloon when the status is not valid. A runtime failure is logged to the
 * plugin console, the console is opened, and the same exception is rethrown to the caller.
 */
package com.talnolio.jrebel.ide.jdev.licensing;

import com.talnolio.jrebel.ide.jdev.config.util.UiHelper;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;
import com.talnolio.jrebel.ide.jdev.util.MsgProvider;

import oracle.javatools.icons.OracleIcons;

import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

public class LicenseChecker
{
  public void checkLicense()
  {
    try {
      Watcher.init();
      LicensingStatus licenseStatus = JRebelLicensing.getInstance().getLicensingStatus();
      if (!licenseStatus.isValid()) {
        UiHelper.showBalloon("ballon.no.valid.license.header", MsgProvider.getMsg("ballon.no.valid.license.text"), OracleIcons.getIcon("exception.png"));
      }
    }
    catch (RuntimeException e)
    {
      JRebelConsole.getInstance().error("Could not check JRebel licensing status", e);
      JRebelConsole.getInstance().openConsole();

      // Rethrowing after logging means the caller still sees the failure; the console already
      // holds the stack trace.
      throw e;
    }
  }
}
