/*
 * User-facing strings for dialogs, panels, notifications and the data-reporting consent prompt,
 * gathered as interface constants. Members without modifiers are still public, static and final,
 * since every interface field is. Most are fixed text; a few are templates, with a {} slot after
 * the word project or a %s slot for String.format.
 */
package org.zeroturnaround.jrebel.client.constants;

public interface UIConstants {

  public final static String STANDALONE_TOOLTIP = "Use a different jrebel.jar version or the nightly build.";
  public final static String CLI_STARTUP_HEADER = "Select your Java and target environment to generate the JRebel startup script.";
  public final static String REMOTE_STARTUP_HEADER = "Use the following startup scripts when running JRebel on a remote server.";

  public static final String NOTIFICATION_SETTINGS_RESET_LINK_LABEL = "Restore default settings for JRebel notifications";
  public static final String NOTIFICATION_SETTINGS_RESET_TITLE = "Reset JRebel notification settings?";
  public static final String NOTIFICATION_SETTINGS_RESET_MESSAGE = "This will reset your JRebel notification settings. Are you sure?";
  public final static String CONFIGURATION_IS_STORED_IN_LABEL = "JRebel configuration is stored in:";

  /**
   * Long and short forms of the same opt-out label, for places that need different lengths.
   */
  public final static String NOTIFICATIONS_DONT_SHOW_AGAIN = "Don't show this again";
  public final static String NOTIFICATIONS_DONT_SHOW_AGAIN_SHORT = "Don't show again";
  public final static String NIGHTLY_ALREADY_RUNNING_LATEST = "You are already running on latest nightly build.";
  public final static String NIGHTLY_CANNOT_GET_BUILD_INFO = "Cannot download nightly build info from the server.";
  public final static String NIGHTLY_DOWNLOAD_IN_PROGRESS = "Downloading nightly build ..";
  public final static String NIGHTLY_UPDATE_TEXT_EXTERNAL = "Update nightly build";
  public final static String NIGHTLY_UPDATE_TEXT_EMBEDDED = "Switch to latest nightly build";
  /**
   * Both halves are joined at compile time into one constant; the trailing space in the first half
   * keeps the two sentences apart.
   */
  public final static String CONSIDER_RETURN_TO_STABLE_WARNING = "You are running the JRebel Agent nightly build! "
      + "Consider switching to latest stable version.";
  /**
   * Here the separating space starts the second half instead.
   */
  public final static String AGENT_CHANGED_WARNING = "You've changed JRebel agent. Please restart the Java VM"
      + " for the changes to take effect.";

  /**
   * Title and body pairs for confirming an enable or disable that applies to all projects at once.
   */
  public final static String JR_PANEL_ENABLE_JREBEL_TITLE = "Enable JRebel";
  public final static String JR_PANEL_ENABLE_JREBEL_BODY = "Enabling JRebel for all projects might take some time.";

  public final static String JR_PANEL_DISABLE_JREBEL_TITLE = "Disable JRebel";
  public final static String JR_PANEL_DISABLE_JREBEL_BODY = "Are you sure you want to disable JRebel for all projects?";

  public final static String JR_PANEL_ENABLE_REMOTE_TITLE = "Enable JRebel remote server support";
  public final static String JR_PANEL_ENABLE_REMOTE_BODY = "Enabling JRebel remote server support for all projects might "
      + "take some time.";

  public final static String JR_PANEL_DISABLE_REMOTE_TITLE = "Disable JRebel remote server support";
  public final static String JR_PANEL_DISABLE_REMOTE_BODY = "Are you sure you want to disable JRebel Remote server support "
      + "for all projects?";

  /**
   * The {} slot is not a String.format specifier, so passing these through format would leave it
   * unchanged; the project name has to be substituted another way.
   */
  public static final String JR_PANEL_ENABLED_JREBEL_LONG = "JRebel enabled for project {}. Redeploy project to apply configuration.";
  public static final String JR_PANEL_ENABLED_REMOTE_LONG = "Remote enabled for project {}. Redeploy project to apply configuration.";
  /**
   * Short variants drop the project name and share identical wording across both modes.
   */
  public static final String JR_PANEL_ENABLED_JREBEL_SHORT = "Redeploy project to apply configuration.";
  public static final String JR_PANEL_ENABLED_REMOTE_SHORT = "Redeploy project to apply configuration.";

  /**
   * Dialog title and the two answer labels for the consent prompt.
   */
  public static final String METRICS_CONSENT_TITLE = "JRebel: consent for data reporting";
  public static final String METRICS_CONSENT_YES = "I agree";
  public static final String METRICS_CONSENT_NO = "I disagree";
  /**
   * Two revocation hints, one pointing to an IDE menu path and one to a command-line switch.
   */
  public static final String METRICS_CONSENT_CHANGE_LOCATION_IDE =
      "You can revoke this consent at any time from Help > JRebel > Configuration > Advanced.";
  public static final String METRICS_CONSENT_CHANGE_LOCATION_STANDALONE = "You can revoke this consent at any time by " +
                                                                          "running \"java -jar jrebel-activation.jar -disable-personal-reporting\".";
  public static final String METRICS_CONSENT_MESSAGE_TEMPLATE = "JRebel collects various usage and environment data for "
      + "product improvements and support. This is done by monitoring product usage, user behavior and enabling the "
      + "JRebel team to gather user feedback, including by contacting users.\n\nUpon collection, collected "
      + "information is sent to a data collection service for storage and analysis. JRebel does not share your "
      + "personal data with any third parties. The processing of your personal data is based on your consent. If "
      + "you disagree, data will be reported anonymously and no personally identifiable data about you will be "
      + "processed.\n\nThe collected information includes details regarding: user contact information (name, "
      + "e-mail), system environment, IDE environment, frameworks and tooling, JVM, application server, JRebel "
      + "licensing data, JRebel usage data, and JRebel settings.\n\n%s\n\n"
      + "<b>Why should I agree?</b> Agreeing to data processing will help the"
      + " JRebel team improve the product's user experience and provide better technical support.\n\n"
      + "Do you agree with JRebel processing personally identifiable usage and environment data?";


  static final String MORE_INFO = "More info";
  static final String EMBEDDED_AGENT_SUFFIX = "(Bundled)";

  /**
   * Shown when remote server support is switched on for a project; like the long enabled messages
   * it asks for a redeploy.
   */
  static final String PROJECT_CONFIG_REMOTING_ENABLED = "This will enable remote server support. Redeploy project to apply configuration.";

}
