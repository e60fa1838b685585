package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.javarebel.LicenseType;

/**
 * A license given by the License Server as a lease.
 */
public class LicenseServerResult extends LicenseResult {
  private final Lease lease;
  private final ServerResponse.LicenseResponse r;

  LicenseServerResult(Lease lease) {
    this.lease = lease;
    this.r = lease.getResponse();
  }

  @Override
  public Source getSource() {
    return Source.LICENSE_SERVER;
  }

  @Override
  public LicenseType getLicenseType() {
    return r.evaluationLicense ? LicenseType.EVALUATION : LicenseType.SERVER;
  }

  @Override
  public String getUid() {
    return r.licenseId == null ? null : String.valueOf(r.licenseId);
  }

  @Override
  public Calendar getValidFrom() {
    return lease.getValidFrom();
  }

  @Override
  public Calendar getValidUntil() {
    return lease.getValidUntil();
  }

  public String getLicenseeName() {
    return r.company;
  }

  public boolean getOfflineLease() {
    return r.offline;
  }

  public String getServerVersion() {
    return r.serverVersion;
  }

  public String getServerGuid() {
    return r.serverGuid;
  }

  public List<String> getZeroIds() {
    return r.zeroIds;
  }

  public List<String> getAccountIds() {
    return r.accountIds;
  }

  public String getOrderId() {
    return r.orderId;
  }

  public String getSeatPoolType() {
    return r.seatPoolType;
  }

  public boolean isEvaluationLicense() {
    return r.evaluationLicense;
  }

  public Calendar getLicenseValidFrom() {
    return r.licenseValidFrom;
  }

  public Calendar getLicenseValidUntil() {
    return r.licenseValidUntil;
  }
}
