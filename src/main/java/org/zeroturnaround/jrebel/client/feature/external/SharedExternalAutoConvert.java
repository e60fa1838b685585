/*
 * Picks the modules that may be switched automatically to external rebel.xml generation, and tells
 * the user once that switch has happened. filterModules narrows the list through three fixed
 * checks and then a filter supplied by the caller, logging the size after each stage.
 * sendNotification then shows a one-time IDE notification whose Undo link is wired to the caller's
 * listener. The wording says "module" in IntelliJ and "project" everywhere else.
 */
package org.zeroturnaround.jrebel.client.feature.external;

import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class SharedExternalAutoConvert {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SharedExternalAutoConvert.class);
  /**
   * This is 2,592,000,000 ms, added to a module's last failed external check time.
   */
  private static final long PLUGIN_RECHECK_PERIOD = TimeUnit.DAYS.toMillis(30); // 30 days

  public static <T extends IdeModule> void sendNotification(List<T> converted, NotificationLinkListener undoListener) {
    String title = String.format("JRebel %ss switched to external rebel.xml", getIdeModuleWord());
    // One fresh UID both names the Undo link in the body and registers undoListener, which is how
    // a click on Undo reaches that listener; the "Got it" link uses the fixed closeNotification id
    // instead.
    NotificationLinkListener.UID linkListenerUid = NotificationLinkListener.UID.create();
    String body = getNotificationBody(converted.size(), linkListenerUid.getUid());
    HtmlMessageProducer message = new HtmlMessageProducer(title, body);
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO).setMessage(message)
        .addLinkListener(linkListenerUid, undoListener)
        .immediate().send();
    log.debug("Notification sent");
  }

  private static String getNotificationBody(int moduleCount, String undoLink) {
    StringBuilder sb = new StringBuilder()
        .append("JRebel detected external rebel.xml generation for ").append(moduleCount).append(" workspace ");
    String word = getIdeModuleWord();
    // In IntelliJ a count of 1 gives "for 1 workspace module. This module has been switched",
    // while 0 or 3 take the plural form "modules. These modules have".
    if (moduleCount == 1) {
      sb.append(word)
          .append(". This ").append(word).append(" has");
    } else {
      sb.append(word).append("s. These ").append(word).append("s have");
    }
    sb.append(" been switched to external rebel.xml generation. You can review this setting in ").append(word)
        .append(" settings.")
        .append("<br><br>").append(HtmlUtils.link("closeNotification", "Got it"))
        .append(HtmlUtils.whiteSpace(3)).append(HtmlUtils.link(undoLink, "Undo"));

    return sb.toString();
  }

  /**
   * The product is read on every call, so the word follows the current client settings.
   */
  private static String getIdeModuleWord() {
    boolean isIntellij = JRebelClientAdapter.getInstance().getClientSettings().getProduct()
        == Product.INTELLIJ;
    return isIntellij ? "module" : "project";
  }

  public static <T extends IdeModule> List<T> filterModules(List<T> modules, ExternalModulesFilter<T> externalModulesFilter) {
    // Each stage builds a new list and leaves its input untouched, and the caller's filter runs
    // last, seeing only the modules that passed the three fixed checks.
    final List<T> autoconvertEnabledModules = filterToAutoconvertEnabledModules(modules);
    final List<T> ideGenModules = filterToIdeGenerationModules(autoconvertEnabledModules);
    final List<T> timePermittedModules = filterRecentlyCheckedModules(ideGenModules);
    final List<T> candidateModules = externalModulesFilter.filter(timePermittedModules);
    log.info("Found {} total -> {} no-autoconvert=false -> {} ide-gen -> {} time-permitted => {} candidate",
        modules.size(), autoconvertEnabledModules.size(), ideGenModules.size(), timePermittedModules.size(),
        candidateModules.size());
    return candidateModules;
  }

  /**
   * Do not process project if auto-convert is disabled.
   */
  public static <T extends IdeModule> List<T> filterToAutoconvertEnabledModules(List<T> modules) {
    List<T> result = new ArrayList<>();
    for (T module : modules) {
      if (!module.isExternalGenerationNoAutoconvert()) {
        result.add(module);
      }
    }
    return result;
  }

  /**
   * Only process projects which are currently in IDE generation.
   */
  public static <T extends IdeModule> List<T> filterToIdeGenerationModules(List<T> modules) {
    List<T> result = new ArrayList<>();
    for (T module : modules) {
      if (module.isIdeRebelXmlGenerationType()) {
        result.add(module);
      }
    }
    return result;
  }

  /**
   * Only pick projects candidates for which no plugin was discovered in last month.
   */
  public static <T extends IdeModule> List<T> filterRecentlyCheckedModules(List<T> modules) {
    List<T> result = new ArrayList<>();
    for (T module : modules) {
      Long lastExternalPluginCheck = module.getLastExternalCheckFailedTime();
      // The comparison is strict, so a module whose check failed 31 days ago passes, while one
      // that failed exactly 30 or 29 days ago is held back.
      if (lastExternalPluginCheck + PLUGIN_RECHECK_PERIOD < System.currentTimeMillis()) {
        result.add(module);
      }
    }
    return result;
  }

  /**
   * The caller supplies this to filterModules as its last narrowing step, and its result is
   * exactly what filterModules returns.
   */
  public interface ExternalModulesFilter<T extends IdeModule> {
    List<T> filter(List<T> modules);
  }
}
