/*
 * Counts JRebel-enabled IDE modules by how their rebel.xml is produced and sends the counts as
 * rebel.xml configuration metrics. getMetrics narrows the module list step by step with subtract,
 * and only separate events get the autoconvert breakdown. A daily scheduled task sends a STATUS
 * message at most once per calendar week and stores the send time in preferences after sending.
 * Each sent message also gets available Gradle and Maven counts, passed to the builder as a
 * supplier.
 */
package org.zeroturnaround.jrebel.client.feature.external;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.bundled.org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

public class SharedRebelXmlGenerationMetrics {

  /**
   * Preference key holding the epoch milliseconds of the last status send; a missing value is read
   * as -1, meaning never sent.
   */
  private static final String PREF_LAST_SENT = "ide.rebel-xml-config.last-send-time";

  /**
   * The available counts go in as a lambda, so the provider is queried by the message builder, not
   * here.
   */
  public static void sendConvertMessage(RebelXmlAction action, int projectsChanged, BuildToolCountProvider buildToolCountProvider) {
    RebelXmlConfigMessageBuilder message = new RebelXmlConfigMessageBuilder(action, projectsChanged, getMetrics(true), () -> getAvailableProjectCounts(buildToolCountProvider));
    IdeMetricsInstance.getInstance().sendMessage(message);
  }

  /**
   * Returns only the five base counts, without the autoconvert breakdown or global flag.
   */
  public static Map<String, Object> getAdditionalMetrics() {
    return getMetrics(false);
  }

    private static Map<String, Object> getMetrics(boolean isSeparateEvent) {
    List<IdeModule> modules = getJRebelModules();
    // LinkedHashMap keeps the keys in insertion order.
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    // projectTotal
    result.put("projects-total", modules.size());

    // rebelXmlIde
    List<IdeModule> ideGenModules = SharedExternalAutoConvert.filterToIdeGenerationModules(modules);
    result.put("ide.rebel-xml.projects-ide", ideGenModules.size());

    // rebelXmlExternal
    List<IdeModule> externalGenModules = subtract(modules, ideGenModules);
    result.put("ide.rebel-xml.projects-external", externalGenModules.size());

    // build tool metrics: gradle, maven
    result.putAll(getBuildToolCounts(externalGenModules));

    // Each list is a subset of the one before, so ide = no-autoconvert + autoconvert, and
    // autoconvert = not-processed + no-external-plugin.
    if (isSeparateEvent) {
      // projectNoAutoconvert
      List<IdeModule> autoConvertModules = SharedExternalAutoConvert.filterToAutoconvertEnabledModules(ideGenModules);
      List<IdeModule> noAutoConvertModules = subtract(ideGenModules, autoConvertModules);
      result.put("projects-no-autoconvert", noAutoConvertModules.size());

      // projectNotProcessed
      List<IdeModule> notProcessedModules = SharedExternalAutoConvert.filterRecentlyCheckedModules(autoConvertModules);
      result.put("projects-not-processed", notProcessedModules.size());

      // projectNoExternalPlugin
      List<IdeModule> noExternalPluginModules = subtract(autoConvertModules, notProcessedModules);
      result.put("projects-no-external-plugin", noExternalPluginModules.size());

      // globalNoAutoconvert
      result.put("global-no-autoconvert", IdeInstance.getInstance().isExternalAutoconvertDisabled());
    }
    return result;
  }

  private static List<IdeModule> getJRebelModules() {
    List<IdeModule> result = new ArrayList<>();
    for (IdeModule module : IdeInstance.getInstance().getModules()) {
      if (module.isJRebelEnabled()) {
        result.add(module);
      }
    }
    return result;
  }

  private static Map<String, Object> getBuildToolCounts(List<IdeModule> externalGenModules) {
    Map<String, Object> result = new LinkedHashMap<>();

    int gradle = 0;
    int maven = 0;

    // A module whose saved build tool is null or any other value counts toward neither total.
    for (IdeModule module : externalGenModules) {
      BuildTool tool = module.getSavedRebelXmlBuildTool();
      if (tool == BuildTool.GRADLE) {
        gradle++;
      } else if (tool == BuildTool.MAVEN) {
        maven++;
      }
    }

    result.put("ide.rebel-xml.projects-gradle", gradle);
    result.put("ide.rebel-xml.projects-maven", maven);

    return result;
  }

  /**
   * Copies list1 so neither input changes, then drops every element equal to one in list2,
   * duplicates included, keeping list1's order.
   */
  private static <T> List<T> subtract(List<T> list1, List<T> list2) {
    ArrayList<T> result = new ArrayList<T>(list1);
    result.removeAll(list2);
    return result;
  }

  public static void scheduleStatusMessage(BuildToolCountProvider counter) {
    // The instance holds no state; it exists only because trySendStatus and its helpers are
    // instance methods.
    SharedRebelXmlGenerationMetrics metrics = new SharedRebelXmlGenerationMetrics();
    Runnable task = () -> metrics.trySendStatus(counter);
    // First run is one minute after scheduling, then 1440 minutes after each run ends; the weekly
    // check decides whether a run actually sends.
    SharedScheduler.getExecutor().scheduleWithFixedDelay(task, 1, TimeUnit.DAYS.toMinutes(1), TimeUnit.MINUTES);
  }

  private void trySendStatus(BuildToolCountProvider projectCount) {
    long lastSent = prefs().getLong(PREF_LAST_SENT, -1);
    if (canNotSendStatusEvent(lastSent)) {
      return;
    }

    // The timestamp is written only in afterSending, so a run that does not get that far leaves
    // the old value and a later run tries again.
    MessageInterceptor interceptor = new AroundInterceptor() {
      @Override
      protected void afterSending(ReportMessage message) {
        prefs().putLong(PREF_LAST_SENT, System.currentTimeMillis());
      }
    };

    // A status report has no changed projects, so zero is passed.
    RebelXmlConfigMessageBuilder messge = new RebelXmlConfigMessageBuilder(RebelXmlAction.STATUS, 0, getMetrics(true), () -> getAvailableProjectCounts(projectCount));
    IdeMetricsInstance.getInstance().sendMessage(messge, Collections.singletonList(interceptor));
  }

  /**
   * Skips when the last send is after Monday midnight of this week; for example, sent Tuesday and
   * checked Friday skips, while the next Monday allows sending.
   */
  private boolean canNotSendStatusEvent(long lastSent) {
    if (lastSent == -1) {
      return false;
    }
    return lastSent > startOfCurrentWeek();
  }

  private long startOfCurrentWeek()
  {
    // Floor to midnight
    Calendar cal = DateUtils.truncate(Time.calendar(), Calendar.DATE);
    // jump to Monday
    while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
      cal.add(Calendar.DATE, -1);
    }
    return cal.getTimeInMillis();
  }

  private static Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }

  /**
   * Calls the provider once and reports its Gradle and Maven counts under the available keys.
   */
  public static Map<String, Object> getAvailableProjectCounts(BuildToolCountProvider counter) {
    BuildToolCount projectCount = counter.getCount();
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("ide.rebel-xml.projects-gradle-available", projectCount.getGradleCount());
    result.put("ide.rebel-xml.projects-maven-available", projectCount.getMavenCount());
    return result;
  }

  public interface BuildToolCountProvider {
    BuildToolCount getCount();
  }

  public static class BuildToolCount {

    private final int maven;
    private final int gradle;

    /**
     * The constructor takes maven first, then gradle.
     */
    public BuildToolCount(int maven, int gradle) {
      this.maven = maven;
      this.gradle = gradle;
    }

    public int getMavenCount() {
      return maven;
    }

    public int getGradleCount() {
      return gradle;
    }

  }
}
