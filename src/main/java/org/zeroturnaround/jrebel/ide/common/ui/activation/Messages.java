/*
 * Holds user-facing text for the license activation dialog and turns licensing statuses and server
 * replies into display strings. The date templates take one date argument, reused through %1$, and
 * are formatted with Locale.ENGLISH, so month names stay English whatever the default locale.
 * processMessage maps raw server or exception text to a friendly message. For field validation
 * errors it also reports the form field to flag through InvalidCallback. wrapHtml turns plain text
 * with newlines into HTML for Swing labels.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.util.Locale;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class Messages {
  /**
   * Each date template consumes a single argument: %1$tB is the full month name, %1$te the day
   * without zero padding, and %1$tY the four-digit year, giving "<Month> <day>, <year>".
   */
  public static final String TXT_CONFIRMATION_YOUR_LICENSE_ENDS_ON_FORMATTED = "Your JRebel license expires on %1$tB %1$te, %1$tY.";
  public static final String TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED = "Your JRebel trial ends on %1$tB %1$te, %1$tY.";
  public static final String TXT_CONFIRMATION_YOUR_TRIAL_ENDED_ON_FORMATTED = "Your JRebel trial ended on %1$tB %1$te, %1$tY.";
  /**
   * Also appends %1$tR, the 24-hour time as hours:minutes.
   */
  public static final String TXT_CONFIRMATION_YOUR_OFFLINE_SEAT_EXPIRES_ON_FORMATTED = "Your offline seat expires on %1$tB %1$te, %1$tY %1$tR.";
  public static final String TXT_CONFIRMATION_YOUR_LICENSE_ENDED_ON_FORMATTED = "Your JRebel license expired on %1$tB %1$te, %1$tY.";
  public static final String TXT_CHANGE_LICENSE_QUESTION = "Do you want to change your license?";
  public static final String TXT_CHECKING_LICENSE_STATUS = "Checking license status...";
  public static final String BTN_EXTEND_TRIAL = "Contact us";

  public static String getEmailAlreadyUsedMessage(String email) {
    return String.format("This email has already been used for a JRebel trial.<br>(%s)", email);
  }

  public static final String LBL_CONFIRMATION_JREBEL_ACTIVATED = "JRebel activated";

  public static final String LBL_CONFIRMATION_YOUR_TRIAL_EXPIRED = "JRebel Trial has ended";
  public static final String LBL_JREBEL_LICENSE_EXPIRED = "JRebel has expired";
  public static final String LBL_JREBEL_IS_ACTIVATED = "JRebel activated";
  public static final String LBL_ACTIVATE_JREBEL_WITH_LICENSE = "Activate JRebel with:";

  public static final String ERR_TRIAL_ACTIVATION_FIRSTNAME_MISSING = "Please provide your first name.";
  public static final String ERR_TRIAL_ACTIVATION_LASTNAME_MISSING = "Please provide your last name.";
  public static final String ERR_TRIAL_ACTIVATION_PHONE_MISSING = "Please provide your phone number.";
  public static final String ERR_TRIAL_ACTIVATION_COMPANY_MISSING = "Please specify your organization name.";
  public static final String ERR_TRIAL_ACTIVATION_EMAIL_INVALID = "Please provide a valid email address.";
  public static final String ERR_TRIAL_ACTIVATION_EMAIL_ALREADY_USED = "This email has already been used for a trial license.";
  /**
   * $server is a literal placeholder replaced by processMessage, not a format specifier.
   */
  public static final String ERR_UNABLE_TO_CONNEXT_TO_SERVER = "Unable to connect to server ($server), please check internet connection.";


  /**
   * Null input yields an empty body. Newlines become <br> when lineBreakEnabled is true and spaces
   * otherwise, so "a\nb" becomes <html><body>a<br>b</body></html> or <html><body>a
   * b</body></html>.
   */
  public static String wrapHtml(String input, boolean lineBreakEnabled) {
    StringBuilder builder = new StringBuilder();
    builder.append("<html><body>");
    builder.append(input != null ? input.replace("\n", lineBreakEnabled ? "<br>" : " ") : "");
    builder.append("</body></html>");
    return builder.toString();
  }

  public static String getLicenseActivatedMessage(LicensingStatus licensingStatus) {
    StringBuilder builder = new StringBuilder();

    // The expiry line is skipped for server-sourced licenses and when no end date is known. A
    // newline separates it from the licensee line, and wrapHtml can turn that newline into <br>.
    if (licensingStatus.license.getLicenseSource() != LicenseSource.SERVER
        && licensingStatus.license.getValidUntil() != null) {
      builder.append(String.format(Locale.ENGLISH, Messages.TXT_CONFIRMATION_YOUR_LICENSE_ENDS_ON_FORMATTED, licensingStatus.license.getValidUntil()));
      builder.append("\n");
    }

    // Blank or whitespace-only licensee names are left out, so the result can be an empty string.
    if (StringUtils.isNotBlank(licensingStatus.license.getLicenseeName())) {
      builder.append("Licensed to ").append(licensingStatus.license.getLicenseeName()).append(".");
    }

    return builder.toString();
  }

  public static String getTrialActivatedMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED, licensingStatus.license.getValidUntil());
  }

  public static String getTrialActiveMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED, licensingStatus.license.getValidUntil());
  }

  public static String getTrialExpiredMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_TRIAL_ENDED_ON_FORMATTED, licensingStatus.license.getValidUntil());
  }

  public static String getLicenseExpiredMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_LICENSE_ENDED_ON_FORMATTED, licensingStatus.license.getValidUntil());
  }

  /**
   * Receives the server-side field key whose value was rejected: first_name, last_name, phone,
   * organization or email.
   */
  public interface InvalidCallback {
    void invalidField(String txtTrialActivationFirstName);
  }

  /**
   * Blank input returns "" without calling the callback. The callback fires at most once, and only
   * for "revalidate" messages that name one of the known fields.
   */
  public static String processMessage(String message, InvalidCallback callback) {
    if (StringUtils.isBlank(message)) {
      return "";
    }

    if (message.contains("\"revalidate\"")) {
      // Fields are tested in this fixed order, so a message naming several fields reports only the
      // first match. A revalidate message naming none of them falls through to the checks below.
      if (message.contains("first_name")) {
        callback.invalidField("first_name");
        return ERR_TRIAL_ACTIVATION_FIRSTNAME_MISSING;
      } else if (message.contains("\"last_name\"")) {
        callback.invalidField("last_name");
        return ERR_TRIAL_ACTIVATION_LASTNAME_MISSING;
      } else if (message.contains("\"phone\"")) {
        callback.invalidField("phone");
        return ERR_TRIAL_ACTIVATION_PHONE_MISSING;
      } else if (message.contains("\"organization\"")) {
        callback.invalidField("organization");
        return ERR_TRIAL_ACTIVATION_COMPANY_MISSING;
      } else if (message.contains("\"email\"")) {
        callback.invalidField("email");
        // An email rejection whose text contains "already used" gets the duplicate message instead
        // of the format error.
        if (message.contains("already used")) {
          return ERR_TRIAL_ACTIVATION_EMAIL_ALREADY_USED;
        }
        return ERR_TRIAL_ACTIVATION_EMAIL_INVALID;
      }
    }

    // These are host-name resolution failure texts. The server name is the text before the first
    // colon, so "myhost: Name or service not known" yields "Unable to connect to server (myhost),
    // please check internet connection."
    if (message.contains("nodename nor servname provided") || message.contains("Name or service not known")) {
      return ERR_UNABLE_TO_CONNEXT_TO_SERVER.replace("$server", message.substring(0, message.indexOf(":")));
    }

    // Any other text mentioning an exception is replaced by a generic retry message; everything
    // else is returned unchanged.
    if (message.contains("Exception")) {
      return "Connection failed, please try again.";
    }

    return message;
  }
}
