package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.util.MetricsConsentUtil;

/**
 * This filter filters out Nps and IdeSupport events unless consent for metrics has been given.
 * All other events are kept.
 */
public class PIIConsentFilter extends AbstractFilter {

  private final Preferences preferences;
  
  public PIIConsentFilter(Preferences preferences) {
    this.preferences = preferences;
  }

  @Override
  protected boolean shouldDiscardMessage(ReportMessage message) {
    switch (message.getType()) {
      case Nps:
      case IdeSupport:
        return !MetricsConsentUtil.hasGivenConsent(preferences);
      default:
        return false;
    }
  }
  
}
