/*
 * Reports the outcome of switching modules between IDE and external rebel.xml generation, both as
 * lines in the JRebel console log and as one-time IDE notifications. The two summary methods share
 * one rule and differ only in the direction flag they pass on. The single-module log helpers are
 * public so callers can use them per module, while the notification builders are private. The
 * wording says "module" in IntelliJ and "project" everywhere else.
 */
package org.zeroturnaround.jrebel.client.feature.external;

import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.List;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class SharedRebelXmlGeneration {

  private static final Log consoleLog = ConsoleLog.getInstance(SharedRebelXmlGeneration.class);

  /**
   * When updated is above zero, it logs the summary and shows a success notification for that
   * count. Otherwise a non-empty list gives an error notification sized by modules.size(), so 4
   * modules with 0 updated shows "for 4 modules", and an empty list with nothing updated stays
   * silent.
   */
  public static void notifyExternalConvertSummary(List<? extends IdeModule> modules, int updated) {
    if (updated > 0) {
      logConvertedSummary(updated, false);
      sendBulkUpdateNotificationSuccess(updated, false);
    } else if (modules.size() > 0) {
      sendBulkUpdateNotificationFail(modules.size());
    }
  }

  /**
   * It follows the same rule as notifyExternalConvertSummary, with the direction set to IDE.
   */
  public static void notifyIdeConvertSummary(List<? extends IdeModule> modules, int updated) {
    if (updated > 0) {
      logConvertedSummary(updated, true);
      sendBulkUpdateNotificationSuccess(updated, true);
    } else if (modules.size() > 0) {
      sendBulkUpdateNotificationFail(modules.size());
    }
  }

  public static void logConvertedModule(IdeModule module, boolean isIdeGeneration) {
    // The leading word is capitalized, as in "Module app switched to IDE rebel.xml generation.",
    // whereas the failure line keeps it lowercase mid-sentence.
    consoleLog.info("{} {} switched to {} rebel.xml generation.", StringUtils.capitalize(getIdeModuleWord()),
        module.getName(), isIdeGeneration ? "IDE" : "external");
  }

  public static void logFailedToConvertModule(IdeModule module, boolean isIdeGeneration) {
    consoleLog.warn("Failed to switch {} {} to {} rebel.xml generation.", getIdeModuleWord(),
        module.getName(), isIdeGeneration ? "IDE" : "external");
  }

  public static void logConvertedSummary(int count, boolean toIdeGeneration) {
    // The plural "s" is dropped only for a count of exactly 1, so 0 reads "0 modules".
    consoleLog.info("{} {}{} switched to {} rebel.xml generation.", count,
        getIdeModuleWord(), count == 1 ? "" : "s", toIdeGeneration ? "IDE" : "external");
  }

  private static void sendBulkUpdateNotificationSuccess(int updated, boolean toIdeGeneration) {
    String title = "JRebel " + getIdeModuleWord() + " settings updated";
    String body = getNotificationBodySuccess(updated, toIdeGeneration);
    HtmlMessageProducer message = new HtmlMessageProducer(title, body);
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO).setMessage(message)
        .immediate().send();
  }

  private static String getNotificationBodySuccess(int updated, boolean toIdeGeneration) {
    // In IntelliJ, 3 updated to IDE gives "3 modules were successfully configured to use IDE
    // rebel.xml generation.", followed by a "More details" link with the openJRebelConsole id.
    return new StringBuilder().append(updated).append(" ").append(getIdeModuleWord())
        .append(updated == 1 ? " was" : "s were").append(" successfully configured to use ")
        .append(toIdeGeneration ? "IDE" : "external").append(" rebel.xml generation.")
        .append("<br><br>").append(HtmlUtils.link("openJRebelConsole", "More details"))
        .toString();
  }

  private static void sendBulkUpdateNotificationFail(int moduleCount) {
    String title = "JRebel " + getIdeModuleWord() + " settings not updated";
    String body = getNotificationBodyFail(moduleCount);
    HtmlMessageProducer message = new HtmlMessageProducer(title, body);
    // This uses ERROR level, while the success notification uses INFO.
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.ERROR).setMessage(message)
        .immediate().send();
  }

  private static String getNotificationBodyFail(int moduleCount) {
    return "Failed to update rebel.xml generation settings for " + moduleCount + " " + getIdeModuleWord()
        + (moduleCount == 1 ? "" : "s") + ".<br><br>" + HtmlUtils.link("openJRebelConsole", "More details");
  }

  private static String getIdeModuleWord() {
    boolean isIntellij = JRebelClientAdapter.getInstance().getClientSettings().getProduct()
        == Product.INTELLIJ;
    return isIntellij ? "module" : "project";
  }
}
