package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URI;
import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.EqualsBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.HashCodeBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * The license as the licensing core found it; built with {@link Builder}. Compared by value.
 */
public final class SDKLicenseInfoImpl implements Licensing.SDKLicenseInfo {
  private boolean valid;
  private LicensingMessage errorMessage;
  private LicenseType licenseType = LicenseType.UNLICENSED;
  private LicenseSource licenseSource = LicenseSource.NONE;
  private boolean licenseSourceRemoting;
  private String guid;
  private String uid;
  private String email;
  private String firstName;
  private String lastName;
  private String licenseeName;
  private String licenseeOrganization;
  private String orderId;
  private Calendar validFrom;
  private Calendar validUntil;
  private File licenseFile;
  private String licenseLocation;
  private String additionalInfo;
  private boolean areSeatsUnlimited;
  private int numberOfSeats;
  private List<String> zeroIds;
  private List<String> accountIds;
  private List<String> tags;
  private String activationTimestamp;
  private String ide;
  private boolean offlineLease;
  private String licenseServerVersion;
  private String licenseServerGuid;
  private String licenseServerSeatPoolType;
  private boolean licenseServerIsEvaluationLicense;
  private Calendar licenseServerLicenseValidFrom;
  private Calendar licenseServerLicenseValidUntil;

  private SDKLicenseInfoImpl() {
  }

  public boolean isValid() {
    return valid;
  }

  public LicensingMessage getErrorMessage() {
    return errorMessage;
  }

  public LicenseType getLicenseType() {
    return licenseType;
  }

  public LicenseSource getLicenseSource() {
    return licenseSource;
  }

  public boolean isLicenseSourceRemoting() {
    return licenseSourceRemoting;
  }

  public String getGuid() {
    return guid;
  }

  public String getUid() {
    return uid;
  }

  public String getEMail() {
    return email;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getLicenseeName() {
    return licenseeName;
  }

  public String getLicenseeOrganization() {
    return licenseeOrganization;
  }

  public String getOrderId() {
    return orderId;
  }

  public Calendar getValidFrom() {
    return validFrom;
  }

  public Calendar getValidUntil() {
    return validUntil;
  }

  public File getLicenseFile() {
    return licenseFile;
  }

  public String getLicenseLocation() {
    return licenseLocation;
  }

  public String getAdditionalInfo() {
    return additionalInfo;
  }

  public boolean areSeatsUnlimited() {
    return areSeatsUnlimited;
  }

  public int getNumberOfSeats() {
    return numberOfSeats;
  }

  public List<String> getZeroIds() {
    return zeroIds;
  }

  public List<String> getAccountIds() {
    return accountIds;
  }

  public List<String> getTags() {
    return tags;
  }

  public String getActivationTimestamp() {
    return activationTimestamp;
  }

  public String getIde() {
    return ide;
  }

  public boolean isOfflineLease() {
    return offlineLease;
  }

  public String getLicenseServerVersion() {
    return licenseServerVersion;
  }

  public String getLicenseServerGuid() {
    return licenseServerGuid;
  }

  public String getLicenseServerSeatPoolType() {
    return licenseServerSeatPoolType;
  }

  public boolean isLicenseServerIsEvaluationLicense() {
    return licenseServerIsEvaluationLicense;
  }

  public Calendar getLicenseServerLicenseValidFrom() {
    return licenseServerLicenseValidFrom;
  }

  public Calendar getLicenseServerLicenseValidUntil() {
    return licenseServerLicenseValidUntil;
  }

  public String getExtra(String name) {
    return null;
  }

  public String getTypeAsString() {
    return licenseType.name();
  }

  public String getSourceAsString() {
    return licenseSource.getCode();
  }

  /** 1 for an offline seat, 0 for an online seat. */
  public int getLsTokenType() {
    return offlineLease ? 1 : 0;
  }

  @Override
  public boolean equals(Object o) {
    return EqualsBuilder.reflectionEquals(this, o);
  }

  @Override
  public int hashCode() {
    return HashCodeBuilder.reflectionHashCode(this);
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }

  public static final class Builder {
    private final SDKLicenseInfoImpl info = new SDKLicenseInfoImpl();

    public Builder valid(boolean valid) {
      info.valid = valid;
      return this;
    }

    public Builder errorMessage(LicensingMessage errorMessage) {
      info.errorMessage = errorMessage;
      return this;
    }

    public Builder licenseType(LicenseType licenseType) {
      info.licenseType = licenseType;
      return this;
    }

    public Builder licenseSource(LicenseSource licenseSource) {
      info.licenseSource = licenseSource;
      return this;
    }

    public Builder licenseSourceRemoting(boolean licenseSourceRemoting) {
      info.licenseSourceRemoting = licenseSourceRemoting;
      return this;
    }

    public Builder guid(String guid) {
      info.guid = guid;
      return this;
    }

    public Builder uid(String uid) {
      info.uid = uid;
      return this;
    }

    public Builder email(String email) {
      info.email = email;
      return this;
    }

    public Builder firstName(String firstName) {
      info.firstName = firstName;
      return this;
    }

    public Builder lastName(String lastName) {
      info.lastName = lastName;
      return this;
    }

    public Builder licenseeName(String licenseeName) {
      info.licenseeName = licenseeName;
      return this;
    }

    public Builder licenseeOrganization(String licenseeOrganization) {
      info.licenseeOrganization = licenseeOrganization;
      return this;
    }

    public Builder orderId(String orderId) {
      info.orderId = orderId;
      return this;
    }

    public Builder validFrom(Calendar validFrom) {
      info.validFrom = validFrom;
      return this;
    }

    public Builder validUntil(Calendar validUntil) {
      info.validUntil = validUntil;
      return this;
    }

    public Builder licenseFile(File licenseFile) {
      info.licenseFile = licenseFile;
      return this;
    }

    public Builder licenseLocation(String licenseLocation) {
      info.licenseLocation = licenseLocation;
      return this;
    }

    public Builder additionalInfo(String additionalInfo) {
      info.additionalInfo = additionalInfo;
      return this;
    }

    public Builder areSeatsUnlimited(boolean areSeatsUnlimited) {
      info.areSeatsUnlimited = areSeatsUnlimited;
      return this;
    }

    public Builder numberOfSeats(int numberOfSeats) {
      info.numberOfSeats = numberOfSeats;
      return this;
    }

    public Builder zeroIds(List<String> zeroIds) {
      info.zeroIds = zeroIds;
      return this;
    }

    public Builder accountIds(List<String> accountIds) {
      info.accountIds = accountIds;
      return this;
    }

    public Builder tags(List<String> tags) {
      info.tags = tags;
      return this;
    }

    public Builder activationTimestamp(String activationTimestamp) {
      info.activationTimestamp = activationTimestamp;
      return this;
    }

    public Builder ide(String ide) {
      info.ide = ide;
      return this;
    }

    public Builder offlineLease(boolean offlineLease) {
      info.offlineLease = offlineLease;
      return this;
    }

    public Builder licenseServerVersion(String licenseServerVersion) {
      info.licenseServerVersion = licenseServerVersion;
      return this;
    }

    public Builder licenseServerGuid(String licenseServerGuid) {
      info.licenseServerGuid = licenseServerGuid;
      return this;
    }

    public Builder licenseServerSeatPoolType(String licenseServerSeatPoolType) {
      info.licenseServerSeatPoolType = licenseServerSeatPoolType;
      return this;
    }

    public Builder licenseServerIsEvaluationLicense(boolean licenseServerIsEvaluationLicense) {
      info.licenseServerIsEvaluationLicense = licenseServerIsEvaluationLicense;
      return this;
    }

    public Builder licenseServerLicenseValidFrom(Calendar licenseServerLicenseValidFrom) {
      info.licenseServerLicenseValidFrom = licenseServerLicenseValidFrom;
      return this;
    }

    public Builder licenseServerLicenseValidUntil(Calendar licenseServerLicenseValidUntil) {
      info.licenseServerLicenseValidUntil = licenseServerLicenseValidUntil;
      return this;
    }

    public Builder licenseLocation(URI licenseLocation) {
      info.licenseLocation = licenseLocation == null ? null : licenseLocation.toString();
      return this;
    }

    public SDKLicenseInfoImpl build() {
      return info;
    }
  }
}
