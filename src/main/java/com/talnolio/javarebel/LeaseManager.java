/*
 * Holds the lease state for one license server client across the JVM. acquireLease validates the
 * email and URL, creates a client, checks its status, requests a lease and installs the client.
 * Installing a client closes the previous one, cancels any refresh schedule and queues feature
 * loading on a single daemon executor thread. Feature loading then starts a 15-minute refresh only
 * when a valid lease is held and the server lists "bulk-statistics". refreshLease delegates to
 * LeaseUpdater, the offline methods store or delete a local lease through OfflineStorage, and
 * per-event redeploy statistics are sent only while bulk statistics are off.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.LicenseServerConf;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollector.RedeployStatisticsEvent;
import org.zeroturnaround.javarebel.StatisticsCollector.RedeployStatisticsListener;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

/**
 * 
 * Manager for {@link Lease} operations. There is only a single instance of this
 * object in this JVM.
 * 
 * 
 */
public final class LeaseManager implements RedeployStatisticsListener {

  static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * Created lazily under the class lock in getInstance; reset sets it back to null so the next
   * call builds a new manager.
   */
  private static LeaseManager INSTANCE;

  /**
   * Current license server client, null until setClient runs; getClient fills it with a client for
   * the default server URL on first use, so most public methods can create one implicitly.
   */
  private final AtomicReference<LicenseServerClient> clientRef = new AtomicReference<LicenseServerClient>(null);
  // a ScheduledExecutor with a single thread
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(createThreadFactory());
  /**
   * The single periodic refresh schedule; while non-null, scheduleLeaseUpdates schedules nothing
   * more, and setClient cancels and clears it.
   */
  private final AtomicReference<ScheduledFuture<?>> refreshFuture = new AtomicReference<ScheduledFuture<?>>(null);

  /**
   * Volatile because the executor thread reads it in scheduleLeaseUpdates while synchronized
   * methods on caller threads write it.
   */
  private volatile Lease lease;
  /**
   * Feature names keyed by client URL, filled by applyFeatures; isBulkStatisticsEnabled looks up
   * the current client's URL here.
   */
  final Map<String, Set<String>> features = new ConcurrentHashMap<String, Set<String>>();

  private static ThreadFactory createThreadFactory() {
    return new LeaseThreadFactory();
  }
  
  /**
   * Private so the only instance comes from getInstance; the manager registers for redeploy events
   * before offline storage is initialized.
   */
  private LeaseManager() {
    StatisticsCollector statisticsCollector = StatisticsCollectorFactory.getInstance();
    statisticsCollector.addRedeployStatisticsObserver(this);
    LOG.debug("LeaseManager added as RedeployStatisticsObserver");

    OfflineStorage.init();
  }

  /**
   * Both validations run before any network call. A client-status fault code 23 aborts the
   * request, while other status failures are only logged.
   */
  public synchronized Lease acquireLease(String serverUrl, final LicenseRequest request) throws LeaseServerException, Licensing.ActivationException {
    validateEmail(request.email);
    validateToken(serverUrl);

    final LicenseServerClient client = createClient(serverUrl);
    if (request.hasClientInfo()) {
      checkClientStatus(request.clientId, request.clientToken, client);
    }

    // Runs both on success and on LeaseRequestException, so the user email, client report and
    // client installation happen even when the server refuses the lease.
    Runnable afterTask = new Runnable() {
      public void run() {
        LogUtil.setUserEmail(request.email);
        if (request.hasClientInfo()) {
          ReportUtil.report(request.clientInfo);
        }
        // Runs before setClient so reportStatus still sees the previous client in clientRef.
        reportStatus(request, client);
        setClient(client);
      }
    };

    try {
      Lease newLease = client.createLease(request);
      afterTask.run();
      // Assigned only after afterTask has installed the client, so scheduleLeaseUpdates below
      // checks the new lease against the new client's features.
      lease = newLease;

      scheduleLeaseUpdates(getClient());
    }
    catch (LeaseRequestException ex) {
      afterTask.run();
      // A refused request leaves no lease in memory, and the exception reaches the caller after
      // the client has already been swapped.
      lease = null;
      throw ex;
    }

    return lease;
  }

  // === validation managed methods

  private void validateToken(String serverUrl) throws ActivationException {
    if (StringUtils.isBlank(serverUrl)) {
      throw activationError(LeaseUpdater.LicensingClient.INVALID_CREDENTIALS, null);
    }
    try {
      URI serverUri = URI.create(serverUrl);
      String lastPath = StringUtils.substringAfterLast(serverUri.getPath(), "/");

      UUID.fromString(lastPath);
    }
    catch (IllegalArgumentException e) {
      throw activationError(LeaseUpdater.LicensingClient.INVALID_CREDENTIALS, e);
    }
  }

  /**
   * StringUtils.contains is false for a null email, so null is rejected as well; the only check is
   * an "@" anywhere in the string.
   */
  private void validateEmail(String email) throws ActivationException {
    if (!StringUtils.contains(email, "@")) {
      throw activationError(LeaseUpdater.LicensingClient.INVALID_EMAIL, null);
    }
  }

  /**
   * Every validation failure becomes fault code 5, with e as the cause or null.
   */
  private static ActivationException activationError(String code, Exception e) {
    LicensingMessage licensingMessage = LicenseRequest.createMessage(code, "");
    return new ActivationException(5, e, licensingMessage);
  }

  // === end of validation methods

  private void execute(Runnable r) {
    // The executor has one thread, so queued tasks run one at a time in submission order.
    executor.execute(r);
  }

  /**
   * Only fault code 23 propagates; any other ActivationException or other exception is logged at
   * debug level and the lease request goes on.
   */
  private static void checkClientStatus(String clientId, String clientToken, LicenseServerClient client) throws ActivationException {
    try {
      client.checkClientStatus(clientId, clientToken);
    }
    catch (ActivationException e) {
      LOG.debug("Got exception with message '{}' when checking client status", e.getMessage());
      if (e.getFaultCode() == 23) {
        throw e;
      }
    }
    catch (Exception e) {
      LOG.debug("LS client checking failed: {}", e.getMessage());
    }
  }

  /**
   * When an installed client points at a different URL, the status goes through that earlier
   * client rather than the new one; with no previous client or the same URL, the new client
   * reports.
   */
  private void reportStatus(LicenseRequest request, LicenseServerClient client) {
    if (!request.hasClientInfo()) {
      return;
    }

    LicenseServerClient clientToUse;
    LicenseServerClient previousClient = clientRef.get();
    if (previousClient != null && !previousClient.getUrl().equals(client.getUrl())) {
      clientToUse = previousClient;
    }
    else {
      clientToUse = client;
    }
    clientToUse.reportClientStatus(request);
  }

  private boolean isUsable() {
    return clientRef.get() == null || lease != null;
  }

  @Nonnull
  public synchronized Lease refreshLease() throws LeaseServerException, ActivationException {
    LeaseUpdater updater = new LeaseUpdater(getClient());
    lease = updater.renewLease(lease);
    scheduleLeaseUpdates(getClient());

    return lease;
  }

  private void forwardStatistics(RedeployStatisticsEvent e) {
    LicenseServerClient lsc = clientRef.get();
    if (lsc == null) {
      return;
    }
    if (isBulkStatisticsEnabled()) {
      return;
    }
    getClient().sendStatistics(e);
  }

  public Lease goOffline(int leaseDurationDays) throws ActivationException {
    return goOfflineInternal(leaseDurationDays, false);
  }

  public Lease goOfflineAutoRenew(int leaseDurationDays) throws ActivationException {
    return goOfflineInternal(leaseDurationDays, true);
  }

  /**
   * The offline lease is stored locally, but the in-memory lease is set to null; keep-offline is
   * switched on only if OfflineStorage reports an earlier offline seat. Server failures become
   * fault 5 carrying the server's message.
   */
  private Lease goOfflineInternal(int leaseDurationInDays, boolean autoRenew) throws ActivationException {
    LOG.info("going offline for {} days, via autorenew: {}", leaseDurationInDays, autoRenew);

    try {
      Lease l = getClient().requestOfflineLease(leaseDurationInDays, autoRenew);
      l.store();

      if (OfflineStorage.hadOfflineSeat()) {
        OfflineStorage.setKeepOffline(true);
      }

      lease = null;
      LOG.infoEcho("Successfully acquired an offline token. Valid until {}", l.getValidUntil());
      return l;
    }
    catch (LeaseServerException e) {
      LOG.warnEcho("Unable to acquire the offline token! {}", e.getMessage());
      throw new ActivationException(5, e, e.getLicensingMessage());
    }
  }

  /**
   * Deactivates the offline seat of this instance
   * 
   * @throws ActivationException if the lease could not be deleted on the server
   */
  public void deactivate() throws ActivationException {
    // Switched off first, so keep-offline ends even when no offline lease exists or the server
    // delete fails.
    OfflineStorage.setKeepOffline(false);

    Lease l = OfflineStorage.getOfflineLease();
    if (l == null) {
      LOG.infoEcho("No offline token exists.. nothing to be done!");
      return;
    }

    LOG.info("Deleting lease on server-side ..");
    // A false result leaves the local lease in place and throws fault 20.
    boolean isOfflineSeatDeactivated = getClient().deleteLease(l);
    if (isOfflineSeatDeactivated) {
      clearLease();
      LOG.infoEcho("Offline seat successfully deactivated.");
    }
    else {
      LOG.info("Deleting lease on server side failed! Seat on the server will remain occupied!");
      throw new ActivationException(20, null);
    }
  }

  public static boolean hasOfflineLease() {
    Lease l = OfflineStorage.getOfflineLease();
    return l != null;
  }

  /**
   * Removes local expired offline lease
   */
  public void removeExpiredOfflineSeat() {
    // Touches local storage only; a still-valid lease is kept.
    Lease l = OfflineStorage.getOfflineLease();
    if (l == null) {
      return;
    }
    if (!l.isValid()) {
      clearLease();
      LOG.infoEcho("Local expired offline seat deleted.");
    }
  }

  private void clearLease() {
    // Clears both the stored offline lease and the in-memory one.
    OfflineStorage.deleteOfflineLease();
    lease = null;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
      .append("lease", this.lease)
      .toString();
  }

  /**
   * Synchronized on the class so concurrent first calls still create only one manager.
   */
  public static synchronized LeaseManager getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new LeaseManager();
    }
    return INSTANCE;
  }
  
  public Licensing.ActivationException getActivationError() {
    // Creates the default client if none is installed yet.
    return getClient().getActivationError();
  }

  // === methods from observers

  @Override
  public void onRedeployStatisticsEvent(RedeployStatisticsEvent event) {
    LOG.debug("LeaseManager.onRedeployStatisticsEvent: {}", event);
    // Checked before getClient so an event arriving before any client exists does not create the
    // default client.
    LicenseServerClient clientRef = this.clientRef.get();
    if (clientRef == null) {
      return;
    }

    // With bulk statistics on, this listener sends nothing per event.
    if (isBulkStatisticsEnabled()) {
      return;
    }
    getClient().sendStatistics(event);
  }

  // === method delegation to LicenseServerClient

  public void releaseSeat() {
    getClient().releaseSeat();
  }

  public String getServerUrl() {
    return getClient().getServerUrl();
  }

  // === end of method delegation to LicenseServerClient

  /*
   * Loads the client features asynchronously
   */
  private void loadClientFeatures(final LicenseServerClient client) {
    // reset passes null here through setClient, and nothing is queued then.
    if (client == null) {
      return;
    }
    execute(new LeaseUpdateTask(this, client));
  }

  void applyFeatures(LicenseServerClient client) {
    // Runs on the executor thread. isBulkStatisticsEnabled reads clientRef, so the stored flag and
    // the scheduling below follow whichever client is current, not necessarily this one.
    Set<String> features = client.getFeatures();
    this.features.put(client.getUrl(), features);
    LOG.info("Loaded client features for url: {} -> {}", client.getUrl(), features);

    OfflineStorage.setBulkStatisticsEnabled(isBulkStatisticsEnabled());
    scheduleLeaseUpdates(client);
  }

  private void scheduleLeaseUpdates(LicenseServerClient client) {
    // At most one schedule: nothing happens when one exists, when no valid lease is held, or when
    // bulk statistics are off.
    if (refreshFuture.get() != null) {
      return;
    }

    if (lease != null && lease.isValid()) {
      if (!isBulkStatisticsEnabled()) {
        return;
      }

      // The first run is immediate, and each later run starts 15 minutes after the previous one
      // ends.
      ScheduledFuture<?> scheduleFuture = executor.scheduleWithFixedDelay(
        new LeaseRefreshTask(client),
        0,
        15,
        TimeUnit.MINUTES
      );
      // Caller threads and the executor thread can both reach this point; the one that loses the
      // compareAndSet cancels its own schedule so only one refresh runs.
      boolean set = refreshFuture.compareAndSet(null, scheduleFuture);
      if (!set) {
        scheduleFuture.cancel(true);
      }
    }
  }

  final boolean isBulkStatisticsEnabled() {
    // Stays false until applyFeatures has stored features for the current client's URL.
    LicenseServerClient client = clientRef.get();
    if (client == null) {
      return false;
    }
    Set<String> feats = features.get(client.getUrl());
    return feats != null && feats.contains("bulk-statistics");
  }

  /**
   * Creates a client for the given server URL, failing if it is not configured
   */
  private static LicenseServerClient createClient(String licFileUrl) {
    LicenseServerClient client = new LicenseServerClient(licFileUrl);
    // The client is closed before the unchecked exception leaves, and that exception passes
    // through acquireLease and getClient to their callers.
    if (!client.isConfigured()) {
      client.close();
      throw new IllegalStateException("LS client not configured. " + licFileUrl);
    }

    return client;
  }

  /**
   * Assign the Client object to the atomic reference and clean up previous
   * instance, if needed Also calls {@link #loadClientFeatures(LicenseServerClient)}
   */
  private void setClient(LicenseServerClient client) {
    LicenseServerClient previous = clientRef.get();
    if (previous != null) {
      previous.close();
    }
    ScheduledFuture<?> future = refreshFuture.get();
    if (future != null) {
      // Cleared so scheduleLeaseUpdates can start a new schedule for the incoming client.
      future.cancel(true);
      refreshFuture.set(null);
    }
    clientRef.set(client);
    this.loadClientFeatures(client);
  }

  /**
   * Returns the client instance. If the client has not been set yet, the
   * default one is used
   */
  private LicenseServerClient getClient() {
    LicenseServerClient c = clientRef.get();
    if (c != null) {
      return c;
    }
    // Throws IllegalStateException when the default URL gives an unconfigured client, and
    // clientRef then stays null.
    c = createClient(LicenseServerConf.getDefaultServerUrl());
    setClient(c);
    return c;
  }

  private void scheduleUpdater(Runnable ru, int delay, TimeUnit u) {
    LOG.debug("scheduling lease updater: {}, {}, runnable: {}", delay, u, ru);
    executor.scheduleWithFixedDelay(ru, delay, delay, u);
  }

  private synchronized void reset() {
    setClient(null);
    executor.shutdown();
    lease = null;
    features.clear();

    INSTANCE = null;
  }
}
