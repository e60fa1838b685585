package org.zeroturnaround.javarebel.reporting;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

public interface Metrics {

    public static final String IDE_COUNT_PROJECTS_WITH_JREBEL_ENABLED = "ide.projects-with-jrebel";
    public static final String IDE_COUNT_JAVA_PROJECTS = "ide.java-projects";
    public static final String IDE_COUNT_JAVA_SERVERS = "ide.java-servers";
    public static final String NPS_SHOWING_COUNT = "nps.showing-count";
    public static final String NPS_TIME_SUBMITTED = "nps.time-submitted";
    public static final String NPS_SCORE = "nps.score";
    public static final String NPS_NOTIFICATION_SHOWN = "nps.notification.shown";

    public static final String IDE_SUPPORT_SEND_TIME = "ide-support.send-time";
    public static final String IDE_SUPPORT_SEND_RESULT = "ide-support.send-result";
    public static final String IDE_SUPPORT_SEND_SUCCESSFUL = "ide-support.send-successful";
    public static final String IDE_SUPPORT_ISSUE = "ide-support.issue";
    public static final String IDE_SUPPORT_ZIP_SIZE_KB = "ide-support.zip-size-kb";
    public static final String IDE_SUPPORT_TOTAL_USAGE_COUNT = "ide-support.total-usage-count";
    public static final String REBEL_XML_GENERATED_BY = "rebel-xml.generated-by";
    public static final String REBEL_XML_BUILD_TOOL_VERSION = "rebel-xml.build-tool-version";
    public static final String REBEL_XML_PLUGIN_VERSION = "rebel-xml.plugin-version";
    public static final String IDE_STARTUP_SCENARIO = "ide.startup-scenario";
    public static final String IDE_NOTIFICATIONS_DISABLED = "ide.notifications.disabled";
    public static final String IDE_AGENT_SOURCE = "ide.agent.source";
    public static final String IDE_PROTOCOL_LATEST_MESSAGE_TIMESTAMP = "ide-protocol.latest-message";
    public static final String IDE_SENDING_STATS_TIMESTAMP = "send-stats-from-ide";
    public static final String STATS_SENT_BY = "stats.sent-by";
    public static final String IDE_SWITCHED_TO_NIGHTLY = "ide.switched-to-nightly";
    public static final String IDE_AGENT_AUTOSWITCH_TIME = "ide.agent.autoswitch.time";
    public static final String IDE_AGENT_AUTOSWITCH_REASON = "ide.agent.autoswitch.reason";
    public static final String IDE_LS_AUTORENEW_OFFLINE = "ide.ls.autorenew-offline";
    public static final String LS_BULK_STATISTICS = "license-server.bulk-stats";
    public static final String PAAS_CLOUDFOUNDRY = "paas.cloud-foundry";
    public static final String PAAS_OPENSHIFT = "paas.openshift";
    public static final String PAAS_HANACLOUD = "paas.hana-cloud";

    public static final String REPORTING_CONSENT = "reporting.consent";
    public static final String REPORTING_CONSENT_TIME = "reporting.consent-time";
    public static final String REPORTING_CONSENT_TYPE = "reporting.consent-type";
    public static final String REPORTING_NO_REPORTING = "reporting.no-reporting";
    public static final String STARTUP_MODE = "startup-mode";
    public static final String IDE_REDEPLOY_TIME_CONFIG_SHOWN = "ide.redeploy-time-config.shown";
    public static final String IDE_REDEPLOY_TIME_CONFIG_SUBMITTED = "ide.redeploy-time-config.submitted";

    public static final String IDE_AGENT_AUTO_ENABLE_COUNT = "ide.agent.auto-enable-count";
    public static final String IDE_AGENT_AUTO_ENABLE_TIME = "ide.agent.auto-enable-time";
    public static final String IDE_SETUP_GUIDE_STATE = "ide.setup-guide.state";
    public static final String IDE_SETUP_GUIDE_PILOT_NO_BROWSER = "ide.setup-guide.pilot-no-browser";
    public static final String IDE_JR_SETUP_IMPORTED = "ide.settings-imported";
    public static final String IDE_COUNT_PROJECT_PATH_VARIABLES = "ide.rebel-xml.project-path-variables";
    public static final String IDE_WORKSPACE_PATH_VARIABLE_LAST_USED = "ide.rebel-xml.uses-workspace-path";
    public static final String IDE_PROJECT_PATH_VARIABLE_LAST_USED = "ide.rebel-xml.uses-project-path";
    public static final String GLOBAL_PROJECT_PATH_VARIABLE_RESOLVED = "rebel-xml.global-path-var-resolved";
    public static final String IDE_HYBRIS_ANT_NOTIF_SHOWN = "ide.hybris.ant-notif-shown";
    public static final String IDE_HYBRIS_ANT_NOTIF_CLICKED = "ide.hybris.ant-notif-clicked";
    public static final String IDE_ECLIPSE_WORKSPACE_COUNT = "ide.eclipse.workspace.count";
    public static final String IDE_INTELLIJ_ACTIVE_AGENTS = "ide.intellij.active-agents";
    public static final String IDE_XML_ID_SOURCE = "ide.rebel-xml.id.source";
    public static final String IDE_XML_GROUPID_AVAILABLE = "ide.rebel-xml.groupid.available";
    public static final String IDE_XML_ARTIFACTID_AVAILABLE = "ide.rebel-xml.artifactid.available";
    public static final String IDE_XML_ARTIFACTID_MATCHES = "ide.rebel-xml.artifactid.match";

    void persistVmStatsProperties();

    /**
     * Sends data after user activates the product.
     *
     * @param licenseInfo license of the activated product
     * @param userData user data, can be Boolean, String or Number(long, Long..)
     * @param firstInterceptor interceptor applied to the message
     * @param secondInterceptor interceptor applied to the message
     */
    void sendActivationMessage(Licensing.SDKLicenseInfo licenseInfo, Map<String, Object> userData,
            MessageInterceptor firstInterceptor, MessageInterceptor secondInterceptor);

    /**
     *
     * <p>
     *      Send when user has hot reloaded some resource(s) and the resource is in effect.
     * </p>
     *
     */
    void sendReloadMessage();

    /**
     *
     * <p>
     *      Send for activation and dis(activation).
     * </p>
     *
     */
    void sendConfiguredMessage(boolean activation);

    /**
     *
     * <p>
     *      Send when the user has started the JVM.
     * </p>
     *
     */
    void sendStartupMessage();

    /**
     * <p>
     *      Send some stats related to JRebel usage including redeploy times.
     * </p>
     */
    void sendStatsMessage();

    /**
     * <p>
     *      Send some stats related to JRebel usage including redeploy times.
     * </p>
     */
    void sendStatsMessage(boolean sync, Map<String, ?> userData, MessageInterceptor... interceptors);

    /**
     * <p>
     *      Contains tech stack info: java version, os name etc.
     * </p>
     */
    void sendTechStackMessage();

    ReportMessage createStatsMessage();

    /**
     * <p>
     *     Contains info about connectivity.
     * </p>
     */
    void sendConnectivityMessage(boolean available);

    /**
     * <p>
     *      Called when a new message needs to be sent.
     * </p>
     *
     * @param messageBuilder use decorate methods of that instance to fill in the message data
     */
    void sendMessage(MessageBuilder messageBuilder);

    /**
     * <p>
     *      Called when a new message needs to be sent.
     * </p>
     *
     * @param messageBuilder use decorate methods of that instance to fill in the message data
     * @param interceptors assists in gather additional intel about the current message
     */
    void sendMessage(MessageBuilder messageBuilder, List<MessageInterceptor> interceptors);

    void shutdown();

}
