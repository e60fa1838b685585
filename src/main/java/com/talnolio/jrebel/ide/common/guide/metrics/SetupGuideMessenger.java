package com.talnolio.jrebel.ide.common.guide.metrics;

import java.util.Locale;

import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Reports the setup guide's progress: each step event goes out as an ide.setup-guide metrics message;
 * the guide's overall state is kept in the preferences, from where the statistics messages take it.
 */
public class SetupGuideMessenger {

  public enum OverallState {
    COMPLETED
  }

  public void activationCompleted() {
    send("activation-completed");
  }

  public void activationLost() {
    send("activation-lost");
  }

  public void projectConfDetected() {
    send("project-configuration-detected");
  }

  public void projectConfMarkedComplete() {
    send("project-configuration-marked-complete");
  }

  public void startupConfDetected() {
    send("startup-configuration-detected");
  }

  public void startupConfMarkedComplete() {
    send("startup-configuration-marked-complete");
  }

  public void reloadDetected() {
    send("reload-detected");
  }

  public void setGuideState(OverallState state) {
    PreferencesWrapper.getInstance().getPrefs().put(Metrics.IDE_SETUP_GUIDE_STATE, state.name().toLowerCase(Locale.ENGLISH));
  }

  private void send(final String event) {
    IdeMetricsInstance.getInstance().sendMessage((licenseInfo, userMetadata, jrebelMetadata) -> {
      ReportMessage message = new ReportMessage(MessageType.IdeSetupGuide, licenseInfo);
      message.add("event", event);
      return message;
    });
  }
}
