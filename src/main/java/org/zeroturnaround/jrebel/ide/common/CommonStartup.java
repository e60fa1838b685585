/*
 * Runs the plugin's one-time startup in two stages, kept in static flags. The first stage,
 * criticalStart, builds the client adapter, the IDE instance and the JVM cache. The second stage,
 * start, runs the critical stage and then, in a fixed order, sets up license watchers,
 * notifications, preference migrations and metrics, and queues delayed work on the shared
 * scheduler. Subclasses supply the IDE-specific pieces through abstract methods and may override
 * the empty hook methods. Each stage runs at most once per JVM, whichever instance calls it.
 */
package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.http.proxy.ProxySaveToPreferencesRunnable;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.AgentValidationUtil;
import org.zeroturnaround.common.util.HibernateDetector;
import org.zeroturnaround.common.util.RebelBaseUtils;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetrics;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.nightly.NightlyDownloadManager;
import org.zeroturnaround.jrebel.client.nightly.NightlyLookupListener;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersion;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersionProvider;
import org.zeroturnaround.jrebel.ide.common.metrics.IdeStatsSender;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseExpiringNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.OfflineLeaseNotification;
import org.zeroturnaround.jrebel.ide.common.notifications.SupportDialogOnboardingNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.setup.DisabledSetupProjectImporter;
import org.zeroturnaround.jrebel.ide.common.setup.SetupProjectImporter;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LiveTrialInfo;
import org.zeroturnaround.jrebel.ide.common.utils.AutoRenewOfflineSeatScheduler;
import org.zeroturnaround.jrebel.ide.common.utils.setup.SetupJsonImport;
import org.zeroturnaround.jrebel.ide.common.utils.update.JRebelPluginUpdate;

public abstract class CommonStartup {

	/**
	 * Both flags are static, so getAndSet(true) lets only the first caller through across every
	 * subclass instance. A failed start leaves its flag set, so start is not retried.
	 */
	private static final Log log = JRebelClientAdapter.getInstance().getLogger(CommonStartup.class);
	private static AtomicBoolean criticalStarted = new AtomicBoolean(false);
	private static AtomicBoolean started = new AtomicBoolean(false);

	/**
	 * Registers one-time listeners that react to the first real license status.
	 */
	void addLicenseChangeListeners() {

		// Each listener here fires once, on the first real license status. An invalid first status
		// drops that listener's action for good.
		Watcher.listenForRealLicenseStatusOnce(newStatus -> {
			if (newStatus.isValid()) {
				LicenseNotifier.getInstance().showJRebelActivatedNotification();
			}
		});

		// The migration listener is only registered until the marker preference records that the
		// migration has run.
		if (!getHasMigratedAutorenewPreference().getValue()) {
			Watcher.listenForRealLicenseStatusOnce(CommonStartup::migrateAutoRenewPreference);
		}

		Watcher.listenForRealLicenseStatusOnce(newStatus -> {
			if (newStatus.isValid()) {
				LicenseNotifier.resetExpiredLicenseNotificationShowing();
			}
		});
	}

	/**
	 * Keep-offline becomes true only when autorenew-offline is on, the status is valid and the
	 * license is an offline lease. An existing keep-offline preference is never overwritten. The
	 * marker is set in every case, so the migration runs once.
	 */
	private static void migrateAutoRenewPreference(LicensingStatus newStatus) {
		boolean keepOfflineMigrated = false;
		if (AutoRenewOfflineSeatScheduler.isLSAutorenewOffline() && newStatus.isValid()) {
			keepOfflineMigrated = newStatus.license.isOfflineLease();
		}
		BooleanPreference pref = PreferencesWrapper.getInstance().getBooleanPref("licensing.ls.keep-offline", false);
		if (!pref.isPresent()) {
			pref.setValue(keepOfflineMigrated);
		}
		getHasMigratedAutorenewPreference().setValue(true);
	}

	private static BooleanPreference getHasMigratedAutorenewPreference() {
		return PreferencesWrapper.getInstance().getBooleanPref("ide.licensing.has-ran-autorenew-migrate", false);
	}

	/**
	 * The preference stores the inverse of the client setting. Example: notifications enabled
	 * gives disabled=false, so a stored true is rewritten to false and a stored false is left
	 * alone.
	 */
	static void saveNotificationEnablementToPrefs() {
		BooleanPreference notificationsPref = PreferencesWrapper.getInstance().getBooleanPref("ide.notifications.disabled", false);

		final boolean notificationsDisabled = (!JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled());
		log.trace("Notifications enablement: prefs: {}, actual: {}", notificationsPref.getValue(), notificationsDisabled);
		// only update if different
		if (!notificationsPref.getValue().equals(notificationsDisabled)) {
			log.trace("Updating prefs to value {}", notificationsDisabled);
			notificationsPref.setValue(notificationsDisabled);
		}
	}

	/**
	 * When the selection is null, newValue falls back to "embedded" but is never written. Example:
	 * EXTERNAL with a stored "" writes "external".
	 */
	public static void saveAgentSourceToPrefs() {
		StringPreference sourcePref = PreferencesWrapper.getInstance().getStringPref("ide.agent.source", "");

		final JRebelClientSettings.AgentSelection selection = getIdeAgentSelection();
		final String newValue = (selection == JRebelClientSettings.AgentSelection.EXTERNAL) ? "external" : "embedded";
		// only update if both defined and different
		if (selection != null && !sourcePref.getValue().equals(newValue)) {
			log.trace("Saving agent source pref {} to {}:{}", sourcePref.getValue(), selection, newValue);
			sourcePref.setValue(newValue);
		}
	}

	private static JRebelClientSettings.AgentSelection getIdeAgentSelection() {
		return JRebelClientAdapter.getInstance().getClientSettings().getAgentSelection();
	}

	/**
	 * A malformed version string stops the method before either preference is touched. The recent
	 * version always follows the running plugin, while the newest version only moves upward.
	 * Example: newest 2.0 with running 1.5 sets recent to 1.5 and keeps newest at 2.0.
	 */
	static void writePluginVersionToPrefs() {
		String pluginVersionAsString = JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion();
		if (!Version.isValidVersionFormat(pluginVersionAsString)) {
			log.warn("Invalid plugin version: '{}', settings: {}", pluginVersionAsString, JRebelClientAdapter.getInstance().getClientSettings());
			return;
		}
		Version pluginVersion = new Version(pluginVersionAsString);
		JRebelClientSettings.setIdeRecentInstalledVersion(pluginVersion);
		Version newestVersion = JRebelClientSettings.getIdeNewestInstalledVersion();
		if (newestVersion == null || pluginVersion.isAfter(newestVersion)) {
			JRebelClientSettings.setIdeNewestInstalledVersion(pluginVersion);
		}
	}

	/**
	 * The base version migrates the first-reload flag only while that preference is absent.
	 * Subclasses may extend this using firstInstall.
	 */
	protected void performNeededMigrations(boolean firstInstall) {
		BooleanPreference sourcePref = PreferencesWrapper.getInstance().getBooleanPref("ide.hasSeenFirstReloadNotification", false);
		if (!sourcePref.isPresent()) {
			migrateSeenFirstReload();
		}
	}

	/**
	 * Reading the statistics runs on the shared executor, off the calling thread. The flag is
	 * written as true only when at least one redeploy was counted.
	 */
	private static void migrateSeenFirstReload() {
		Runnable migrationRun = new Runnable() {
			@Override
			public void run() {
				MetricsStatistics statistics = MetricsStatisticsProvider.getInstance();
				long reloadCount = statistics.getTotalRedeployCount(System.currentTimeMillis());
				log.info("Reloads done as per stats: {}", reloadCount);
				PreferencesWrapper.getInstance().getPrefs().putBoolean("ide.hasSeenFirstReloadNotification", reloadCount > 0);
			}
		};
		SharedScheduler.getExecutor().execute(migrationRun);
	}

	/**
	 * Also called from start, so code that only needs the IDE instance can run this stage early
	 * without repeating it.
	 */
	public void criticalStart() {
		if (criticalStarted.getAndSet(true)) {
			return;
		}
		// The adapter is set up first, and the IDE instance before the JVM cache.
		initJRebelClientAdapter();
		IdeInstance.setInstance(createAndGetIdeInstance());
		initJvmCache();
	}

	public void start() {
		if (started.getAndSet(true)) {
			return;
		}
		// When criticalStart already ran, its own flag makes this call return at once.
		criticalStart();
		try {
			// Watcher.init comes before the calls that register once-listeners on it.
			Watcher.init();

			Watcher.listenForRealLicenseStatusOnce(licensingStatus -> LiveTrialInfo.loadCache());

			HibernateDetector.getInstance().start();
			RebelBaseUtils.detectLogFiles();

			UserNotifications.getInstance().addUserNotificationRenderer(getUserNotificationRenderer());

			// Read before setFirstInstallTimestamp, because setting the timestamp would make this
			// check false on every run.
			boolean firstInstall = (JRebelClientSettings.getFirstInstallTimestamp() == null);
			JRebelClientSettings.setFirstInstallTimestamp();
			performNeededMigrations(firstInstall);
			RebelBaseUtils.checkRebelFolderSource();

			SupportDialogOnboardingNotifier.show();
			saveNotificationEnablementToPrefs();
			saveAgentSourceToPrefs();
			importFromSetupJson();

			writePluginVersionToPrefs();
			// Plugin update notification
			PluginLatestVersion.init(getPluginLatestVersionProvider());
			// The plugin-latest-version provider is set up just above, before this check is
			// scheduled to run later.
			startNewVersionCheck();
			scheduleExternalAgentValidation();
			lookupLatestNightly();
			IdeMetrics.init();
			// metrics sending
			initIdeStatsSending();
			SharedScheduler.init();
			OfflineLeaseNotification.init();
			new LicenseExpiringNotifier().init();
			initLicenseNotifier();
			addLicenseChangeListeners();
			AutoRenewOfflineSeatScheduler.getInstance().initialize();
			// The subclass dialog is handed over as a callback and shown only when MetricsConsent
			// asks for it.
			MetricsConsent.init(this::showMetricsConsentDialog);
			// Proxy settings saving utilities
			scheduleProxySettingsSave();
			initRestoreMissingRebelXmls();

			initTimeSavedDialog();

			// Hybris scanning is on unless the rebel.ide.hybris_scan setting turns it off.
			if (RebelConf.getBooleanOrDefault("rebel.ide.hybris_scan", true)) {
				scheduleFrameworkDetection();
			}
			scheduleProjectPathListener();

			startupComplete();

			log.info("started successfully");
		} catch (Exception ex) {
			log.warn("unexpected exception", ex);
		}
	}

	/**
	 * Overridable so a subclass can change or replace license-notifier setup.
	 */
	protected void initLicenseNotifier() {
		LicenseNotifier.init();
	}

	/**
	 * The base listener does nothing, so this delayed task has no effect unless
	 * startProjectPathListener is overridden.
	 */
	private void scheduleProjectPathListener() {
		SharedScheduler.getExecutor().schedule(this::startProjectPathListener, 1, TimeUnit.SECONDS);
	}

	private void scheduleFrameworkDetection() {
		SharedScheduler.getExecutor().schedule(this::startFrameworkDetection, 1, TimeUnit.SECONDS);
	}

	private void scheduleExternalAgentValidation() {
		SharedScheduler.getExecutor().schedule(this::validateExternalAgent, 5, TimeUnit.SECONDS);
	}

	/**
	 * The proxy settings are saved 35 seconds after startup, later than the version check and
	 * earlier than the nightly lookup.
	 */
	protected void scheduleProxySettingsSave() {
		SharedScheduler.getExecutor().schedule(new ProxySaveToPreferencesRunnable(), 35, TimeUnit.SECONDS);
	}

	/**
	 * Only EXTERNAL selections are checked. The embedded agent and a null selection are skipped.
	 */
	private void validateExternalAgent() {
		JRebelClientSettings.AgentSelection agentSelection = getIdeAgentSelection();
		log.debug("Current agent selection is {}", agentSelection);
		if (JRebelClientSettings.AgentSelection.EXTERNAL.equals(agentSelection)) {
			// validate
			String externalAgentPath = JRebelClientAdapter.getInstance().getClientSettings().getExternalAgentPath();
			log.debug("External agent path is {}", externalAgentPath);
			AgentValidationUtil.validateJRebelPath(externalAgentPath);
		}
	}

	/**
	 * Called once from criticalStart. The result becomes the global IdeInstance before
	 * initJvmCache runs.
	 */
	@NotNull
	protected abstract IdeInstance createAndGetIdeInstance();

	protected abstract void initJvmCache();

	/**
	 * Registered with UserNotifications early in start, before any notifier is initialized.
	 */
	@NotNull
	protected abstract UserNotificationRenderer getUserNotificationRenderer();

	/**
	 * The first step of criticalStart, run before the IDE instance is created.
	 */
	protected abstract void initJRebelClientAdapter();

	/**
	 * Sends statistics through the IdeRemoting singleton. Subclasses may override to change or
	 * skip sending.
	 */
	protected void initIdeStatsSending() {
		new IdeStatsSender(IdeRemoting.getInstance()).init();
	}

	protected abstract void showMetricsConsentDialog(MetricsConsent.DialogResultCallback callback);

	/**
	 * The refresh runs 45 seconds after startup with a listener that ignores the result.
	 */
	protected void lookupLatestNightly() {
		SharedScheduler.getExecutor().schedule(() ->
				NightlyDownloadManager.getInstance().refresh(NightlyLookupListener.NOP_LISTENER), 45, TimeUnit.SECONDS);
	}

	/**
	 * A new JRebelPluginUpdate is built inside the task, 30 seconds after startup.
	 */
	private void startNewVersionCheck() {
		SharedScheduler.getExecutor().schedule(() -> {
			JRebelPluginUpdate jRebelPluginUpdate = new JRebelPluginUpdate();
			jRebelPluginUpdate.startNewVersionCheck();
		}, 30, TimeUnit.SECONDS);
	}

	protected abstract PluginLatestVersionProvider getPluginLatestVersionProvider();

	/**
	 * Hook called as the final step of a start that succeeds. Empty by default.
	 */
	protected void startupComplete() {
	}

	/**
	 * Hook called near the end of start. Empty by default.
	 */
	protected void initTimeSavedDialog() {
	}

	/**
	 * Runs on the shared executor without delay. The importer comes from getSetupProjectImporter
	 * at the time the task runs.
	 */
	private void importFromSetupJson() {
		SharedScheduler.getExecutor().execute(this::executeSetupJsonImport);
	}

	/**
	 * Setup-project import is disabled by default. Subclasses return a working importer to turn it
	 * on.
	 */
	@NotNull
	protected SetupProjectImporter getSetupProjectImporter() {
		return new DisabledSetupProjectImporter();
	}

	private void executeSetupJsonImport() {
		SetupJsonImport.init(IdeRemoting.getInstance(), getSetupProjectImporter());
	}

	/**
	 * Hook for restoring missing rebel.xml files. The base version does nothing.
	 */
	protected void initRestoreMissingRebelXmls() {
	}

	/**
	 * Run one second after startup when hybris scanning is enabled. Empty by default.
	 */
	protected void startFrameworkDetection() {
	}

	protected void startProjectPathListener() {
	}
}
