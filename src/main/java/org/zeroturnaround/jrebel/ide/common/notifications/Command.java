/*
 * Defines fixed string identifiers that notification messages put in link href values; the class
 * holds only public constants and no state or methods, so a clicked link is matched by comparing
 * its href text with these values.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Commands are links passed as a href value in notification messages.
 */
public class Command {

    public static final String OPEN_ADVANCED_SETTINGS_PAGE = "openAdvancedPage";
    public static final String OPEN_REMOTING_SERVERS_PAGE = "openRemotingServers";
    public static final String OPEN_REMOTING_SERVERS_LIST = "openRemotingServersList";
    public static final String OPEN_PROJECTS_LIST_PAGE = "openProjectListPage";
    public static final String OPEN_LICENSE_ACTIVATION = "openLicenseActivation";
    public static final String OPEN_LICENSE_ACTIVATION_ENTER_LICENSE = "openLicenseActivationEnterLicense";
    /**
     * Unlike most entries, this value and the next begin with "#", so an href must carry that
     * prefix to equal them.
     */
    public static final String OPEN_STARTUP_SETTINGS_PAGE = "#options";
    public static final String PROLONG_OFFLINE_SEAT = "#prolongOfflineSeat";
    public static final String OPEN_JREBEL_CONSOLE = "openJRebelConsole";
    /**
     * The release and nightly entries differ only in suffix, so each href selects exactly one
     * update channel.
     */
    public static final String OPEN_UPDATE_PAGE_RELEASE = "openUpdatePageRelease";
    public static final String OPEN_UPDATE_PAGE_NIGHTLY = "openUpdatePageNightly";
    public static final String OPEN_SUPPORT_DIALOG = "openSupportDialog";
    public static final String DISMISS_SUPPORT_DIALOG_ONBOARDING = "dismissSupportDialogOnboarding";
    public static final String CLOSE_NOTIFICATION = "closeNotification";

}
