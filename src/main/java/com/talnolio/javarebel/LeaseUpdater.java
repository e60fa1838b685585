/*
 * Renews a license server lease through a fixed chain of fallbacks. renewLease first returns a
 * valid offline lease from local storage and deletes an invalid one. Otherwise it passes the
 * in-memory lease through LeaseHolder, which calls each LeaseUpdateFunction in turn until one
 * returns a lease: a plain update, two recovery attempts that request a new lease, and then
 * LeaseFallbackFunction. Each request goes offline or online according to the keep-offline flag in
 * OfflineStorage, and failed attempts pause a few seconds before the next step.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

final class LeaseUpdater {
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  private final LicenseServerClient client;

  LeaseUpdater(LicenseServerClient client) {
    this.client = client;
  }

  /**
   * Update the lease, recover if necessary.
   */
  @Nonnull
  public Lease renewLease(@Nullable Lease l) throws LeaseServerException, ActivationException {
    Lease stored = Lease.loadStored();

    // Only a valid stored lease ends the method early; an invalid one is deleted from storage so
    // later calls do not load it again.
    if (stored != null && stored.isValid()) {
      LOG.info("Lease : {}", stored);
    }
    else {
      if (stored != null) {
        OfflineStorage.deleteOfflineLease();
      } else {
        LOG.trace("No offline lease found from local storage");
      }
      stored = null;
    }
    if (stored != null) {
      return stored;
    }

    // A lease whose offline information is lost counts as absent, so tryUpdate skips it and the
    // recovery steps request a new one.
    l = discardExpired(l);

    LOG.info("Trying to update lease with the License Server. {}", l);
    long start = System.currentTimeMillis();
    // Once a step has produced a lease, each later refresh returns the holder unchanged. For
    // example, if tryUpdate succeeds, neither recovery step nor the fallback contacts the server.
    // If every step returns null, getLease yields the stale lease passed in.
    l = LeaseHolder.ofStale(l).refresh(LeaseRetryFunction.of(this))
        .refresh(LeaseFirstRecoveryFunction.of(this))
        .refresh(LeaseSecondRecoveryFunction.of(this))
        .refresh(LeaseFallbackFunction.of(this))
        .getLease();
    LOG.info("Lease updated in {}ms (lease = {}).", (System.currentTimeMillis() - start), l);
    return l;
  }

  @Nullable
  private static Lease discardExpired(@Nullable Lease current) {
    if (current != null && current.isOfflineInfoLost()) {
      LOG.info("Offline lease information lost - will get new lease");
      current = null;
    }
    return current;
  }

  // Will throw exception if ActivationException is thrown
  @Nullable
  Lease tryUpdate(@Nullable Lease lease) throws ActivationException {
    if (lease != null) {
      try {
        return client.updateLease(lease);
      }
      catch (LeaseServerException e) {
        LOG.info("Lease update failed for '{}', {}", lease, e.getMessage());
        ThreadUtil.sleepNoInterruption(TimeUnit.SECONDS.toMillis(3));
      }
    }
    return null;
  }

  // Will throw exception if ActivationException is thrown
  @Nullable
  private Lease recoverOnce(@Nullable Lease lease) throws ActivationException {
    return recoverLease(lease, 1);
  }

  // Will throw exception if ActivationException is thrown
  @Nullable
  private Lease recoverTwice(@Nullable Lease lease) throws ActivationException {
    return recoverLease(lease, 2);
  }

  // Will throw exception if ActivationException is thrown
  @Nullable
  Lease recoverLease(@Nullable Lease lease, int iteration) throws ActivationException {
    if (lease != null) {
      LOG.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease .. {}", lease, iteration);
    }
    try {
      return acquireLease();
    }
    catch (ActivationException e) {
      if (e.getFaultCode() == 25) {
        LOG.info("Offline leases forbidden - switching off keep-offline");
        OfflineStorage.setKeepOffline(false);
      }
      else {
        throw e;
      }
    }
    catch (LeaseServerException e) {
      LOG.info("First lease create failed: {}", e.getMessage());
      ThreadUtil.sleepNoInterruption(TimeUnit.SECONDS.toMillis(5));
    }
    return null;
  }

  @Nonnull
  Lease renewOrFallback(@Nullable Lease lease) throws ActivationException, LeaseServerException {
    try {
      lease = acquireLease();
    }
    catch (LeaseServerException e) {
      if (lease != null && lease.isValid()) {
        LOG.warn("Lease updates failed, but existing lease was still valid - using that one.");
      }
      else {
        LOG.warn("Lease update FAILED! License Server licensing will now expire!");
        throw e;
      }
    }
    return lease;
  }

  private Lease acquireLease() throws LeaseServerException, ActivationException {
    // The flag is read on every call, so a fault-25 switch in recoverLease takes effect on the
    // very next attempt.
    if (isOfflineMode()) {
      return acquireOfflineLease();
    }

    return acquireOnlineLease();
  }

  private static boolean isOfflineMode() {
    return OfflineStorage.isKeepOffline();
  }

  @Nonnull
  private Lease acquireOfflineLease() throws LeaseServerException, ActivationException {
    // Requested with auto-renew and stored locally so the next renewLease call finds it in
    // storage.
    Lease l = client.requestOfflineLease(offlineDurationDays(), true);
    l.store();
    LOG.info("Offline lease successfully acquired. Lease: {}", l);
    return l;
  }

  private static int offlineDurationDays() {
    int leaseDurationDays = RebelConf.getInteger("rebel.ide.offline_lease_duration", 7);
    // Clamps rebel.ide.offline_lease_duration, whose default is 7, to 1 through 15 days; for
    // example, 0 becomes 1 and 30 becomes 15.
    return Math.min(Math.max(leaseDurationDays, 1), 15);
  }

  @Nonnull
  private Lease acquireOnlineLease() throws LeaseServerException, ActivationException {
    Lease l = client.requestOnlineLease();
    LOG.info("Online lease successfully acquired. Lease: {}", l);
    return l;
  }

  /**
   * Immutable pair of a lease and whether a chain step produced it; refresh returns a new holder
   * instead of changing this one.
   */
  static final class LeaseHolder {
    private final Lease lease;
    private final boolean fresh;

    private static LeaseHolder ofFresh(@Nonnull Lease value) {
      return new LeaseHolder(value, true);
    }

    private static LeaseHolder ofStale(@Nullable Lease value) {
      return new LeaseHolder(value, false);
    }

    private LeaseHolder(Lease lease, boolean fresh) {
      this.lease = lease;
      this.fresh = fresh;
    }

    private boolean isValid() {
      return fresh;
    }

    private Lease getLease() {
      return lease;
    }

    private LeaseHolder refresh(LeaseUpdateFunction fn) throws LeaseServerException, ActivationException {
      // A fresh holder passes through; a stale one becomes fresh only on a non-null result, and an
      // exception from fn ends the whole chain.
      if (fresh) {
        return this;
      }
      final Lease renewed = fn.apply(lease);
      if (renewed == null) {
        return this;
      }
      return LeaseHolder.ofFresh(renewed);
    }
  }

  @Nullable
  private static Lease loadStoredLease() {
    Lease l;
    l = Lease.loadStored();

    if (l != null && l.isValid()) {
      LOG.info("Lease : {}", l);
      return l;
    }
    else {
      if (l != null) {
        OfflineStorage.deleteOfflineLease();
      } else {
        LOG.trace("No offline lease found from local storage");
      }
    }
    return null;
  }

  /**
   * Each step gets the current stale lease and returns a replacement, or null to let the next step
   * try.
   */
  interface LeaseUpdateFunction {
    Lease apply(@Nullable Lease lease) throws LeaseServerException, ActivationException;
  }

  /**
   * Licensing result codes as strings; LeaseManager passes INVALID_CREDENTIALS and INVALID_EMAIL
   * to LicenseRequest.createMessage.
   */
  public interface LicensingClient {
    String SUCCESS = "SUCCESS";
    String SEATS_EXHAUSTED = "SEATS_EXHAUSTED";
    String OFFLINE_LEASES_FORBIDDEN = "OFFLINE_LEASES_FORBIDDEN";
    String SIGNATURE_ERROR = "SIGNATURE_ERROR";
    String INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
    String MISSING_CREDENTIALS = "MISSING_CREDENTIALS";
    String EMAIL_REQUIRED = "EMAIL_REQUIRED";
    String INVALID_SUBNET = "INVALID_SUBNET";
    String OPTIMISTIC_LOCKING_EXCEPTION = "OPTIMISTIC_LOCKING_EXCEPTION";
    String LEASE_EXPIRED = "LEASE_EXPIRED";
    String INVALID_EMAIL = "INVALID_EMAIL";
    String SEAT_RESERVED = "SEAT_RESERVED";
    String SEAT_RESERVED_LESS_THAN_A_HOUR_AGO = "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO";
    String SEAT_RESERVED_OFFLINE_LEASE_EXISTS = "SEAT_RESERVED_OFFLINE_LEASE_EXISTS";
    String EMAILS_DONT_MATCH = "EMAILS_DONT_MATCH";
    String REBEL_USER_BLOCKED = "REBEL_USER_BLOCKED";
    String REBEL_CLIENT_PENDING = "REBEL_CLIENT_PENDING";
    String REBEL_CLIENT_CONFIRMED = "REBEL_CLIENT_CONFIRMED";
    String REBEL_CLIENT_TIMED_OUT = "REBEL_CLIENT_TIMED_OUT";
    String REBEL_CLIENT_ACTIVATED = "REBEL_CLIENT_ACTIVATED";
    String REBEL_CLIENT_NEW = "REBEL_CLIENT_NEW";
    String CONFIRMATION_EMAIL_FAILED = "CONFIRMATION_EMAIL_FAILED";
    String REBEL_CLIENTS_LIMIT_EXCEEDED = "REBEL_CLIENTS_LIMIT_EXCEEDED";

    /**
     * @return The lease.
     */
    Lease getLease();

    /**
     * @return true if the client has been activated and has a valid lease.
     */
    boolean isLeaseValid();

    /**
     * @return true if the client has been activated and has an offline lease.
     */
    boolean isOfflineAvailable();

    /**
     * Removes the offline lease for this client on the server side.
     */
    void releaseOfflineSeat();

    /**
     * Removes the offline lease locally.
     */
    void discardOfflineLease();

    /**
     * Returns a status snapshot of the current client.
     * 
     * @return the status
     */
    ActivationStatus2 getStatus();
    
    /**
     * Forces refresh of the activation status from the server
     */
    void refreshStatus();
  }
}
