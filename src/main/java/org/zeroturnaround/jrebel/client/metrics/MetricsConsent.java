package org.zeroturnaround.jrebel.client.metrics;

import java.util.function.Consumer;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The user's consent to metrics reporting: asked once (the IDE shows its dialog), the answer kept in the
 * preferences ({@code reporting.consent}, its time and type) and reported.
 */
public class MetricsConsent {

  static final String CONSENT_TYPE_IDE = "ide-dialog";

  public interface DialogResultCallback {
    void consentGiven(boolean consent);
  }

  /** Shows the consent dialog unless the user has already answered. */
  public static void init(Consumer<DialogResultCallback> dialog) {
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    if (prefs.containsKey(Metrics.REPORTING_CONSENT_TIME)) {
      return;
    }
    dialog.accept(consent -> save(prefs, consent));
  }

  static void save(Preferences prefs, boolean consent) {
    prefs.run(new PreferencesTransaction()
        .put(Metrics.REPORTING_CONSENT, String.valueOf(consent))
        .put(Metrics.REPORTING_CONSENT_TIME, String.valueOf(Time.currentTimeMillis()))
        .put(Metrics.REPORTING_CONSENT_TYPE, CONSENT_TYPE_IDE));
    IdeMetricsInstance.getInstance().sendMessage((info, user, rebel) -> {
      ReportMessage message = new ReportMessage(MessageType.ReportingConsent, info);
      message.add(Metrics.REPORTING_CONSENT, consent).add(Metrics.REPORTING_CONSENT_TYPE, CONSENT_TYPE_IDE);
      return message;
    });
  }
}
