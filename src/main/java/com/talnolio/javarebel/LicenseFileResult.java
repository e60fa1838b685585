package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.javarebel.LicenseType;

/**
 * A license read from a license file.
 */
public class LicenseFileResult extends LicenseResult {
  private final File licenseFile;
  private final UserLicense license;

  LicenseFileResult(File licenseFile, UserLicense license) {
    this.licenseFile = licenseFile;
    this.license = license;
  }

  UserLicense getUserLicense() {
    return license;
  }

  @Override
  public Source getSource() {
    return Source.LICENSE_FILE;
  }

  @Override
  public LicenseType getLicenseType() {
    String type = license.get("type");
    return type == null ? LicenseType.UNLICENSED : LicenseType.fromId(Integer.parseInt(type));
  }

  @Override
  public String getUid() {
    return license.get("uid");
  }

  @Override
  public Calendar getValidFrom() {
    return TimestampUtil.toCalendar(toLong(license.get("validFrom")));
  }

  @Override
  public Calendar getValidUntil() {
    return TimestampUtil.toCalendar(toLong(license.get("validUntil")));
  }

  public File getLicenseFile() {
    return licenseFile;
  }

  public String getAdditionalInfo() {
    return license.get("additionalInfo");
  }

  public Seats getSeats() {
    String seats = license.get("seats");
    return new Seats(seats == null || "unlimited".equals(seats) ? null : Integer.valueOf(seats));
  }

  public String getLicenseeName() {
    return license.get("name");
  }

  public String getOrganization() {
    return license.get("organization");
  }

  public String getFirstName() {
    return license.get("firstName");
  }

  public String getLastName() {
    return license.get("lastName");
  }

  public String getEmail() {
    return license.get("email");
  }

  public String getOrderId() {
    return license.get("orderId");
  }

  public String getZeroId() {
    return license.get("zeroId");
  }

  public String getAccountId() {
    return license.get("accountId");
  }

  public List<String> getTags() {
    String tags = license.get("tags");
    return tags == null ? null : Arrays.asList(tags.split(","));
  }

  private static Long toLong(String value) {
    return value == null ? null : Long.valueOf(value);
  }

  /** Number of seats; no count means unlimited. */
  public static final class Seats {
    private final Integer count;

    Seats(Integer count) {
      this.count = count;
    }

    public boolean isUnlimited() {
      return count == null;
    }

    public Integer getCount() {
      return count;
    }
  }
}
