/*
 * Builds a usage report message that describes one rebel.xml configuration action. The message
 * holds the number of converted projects, the action's metric name and the caller's metrics, plus
 * available project counts from a counter for actions that ask for them. build() creates the
 * message, adds the converted count first, and then copies the merged properties in their
 * insertion order.
 */
package org.zeroturnaround.jrebel.client.feature.external;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

public class RebelXmlConfigMessageBuilder implements MessageBuilder {

  private final RebelXmlAction action;
  private final int changedModules;
  private final Map<String, Object> metrics;
  private final AvailableProjectsCounter counter;

  public RebelXmlConfigMessageBuilder(RebelXmlAction action, int changedModules, Map<String, Object> metrics,
                                      AvailableProjectsCounter counter) {
    this.action = action;
    this.changedModules = changedModules;
    // The map is wrapped rather than copied, so later changes to the caller's map still show up in
    // reports, and a null map fails here.
    this.metrics = Collections.unmodifiableMap(metrics);
    this.counter = counter;
  }

  @Override
  public ReportMessage build(Licensing.SDKLicenseInfo licenseInfo, UserMetadata userMetadata, JRebelMetadata jrebelMetadata) {
    ReportMessage message = new ReportMessage(MessageType.IdeRebelXmlConfig, licenseInfo);
    message.add("converted-projects", getChangedModulesNumberForAction(action, changedModules));
    for (Map.Entry<String, Object> entry : getProperties(action).entrySet()) {
      message.add(entry.getKey(), entry.getValue());
    }
    return message;
  }

  private Map<String, Object> getProperties(RebelXmlAction action) {
    // LinkedHashMap keeps the order action, metrics, counts, and each later putAll overwrites an
    // earlier key of the same name, so a metric named "action" replaces the metric name.
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("action", action.getMetricName());
    map.putAll(metrics);
    // The counter is called only for actions that request counts, so other actions never touch it.
    if (action.sendAvailableProjectCounts()) {
      map.putAll(counter.get());
    }
    return map;
  }

  /**
   * Treat all undos as 0 changed projects.
   */
  private int getChangedModulesNumberForAction(RebelXmlAction action, int changedModules) {
    switch (action) {
      // Only AUTOCONVERT_UNDO is remapped, so an undo of 5 modules reports 0 and every other
      // constant passes changedModules through unchanged.
      case AUTOCONVERT_UNDO:
        return 0;
      default:
        return changedModules;
    }
  }

  public interface AvailableProjectsCounter {
    Map<String, Object> get();
  }
}
