package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;

/**
 * A license that a remote JRebel got from the IDE it is synchronised with.
 */
public class RemotingResult extends LicenseResult {
  private final String email;
  private final String ide;
  private final String licenseeName;
  private final String licenseeOrganization;
  private final LicenseSource licenseSource;
  private final LicenseType licenseType;

  public RemotingResult(String email, String ide, String licenseeName, String licenseeOrganization,
                        LicenseSource licenseSource, LicenseType licenseType) {
    this.email = email;
    this.ide = ide;
    this.licenseeName = licenseeName;
    this.licenseeOrganization = licenseeOrganization;
    this.licenseSource = licenseSource;
    this.licenseType = licenseType;
  }

  @Override
  public Source getSource() {
    return Source.REMOTING;
  }

  @Override
  public LicenseType getLicenseType() {
    return licenseType;
  }

  public String getEmail() {
    return email;
  }

  public String getIde() {
    return ide;
  }

  public String getLicenseeName() {
    return licenseeName;
  }

  public String getLicenseeOrganization() {
    return licenseeOrganization;
  }

  public LicenseSource getLicenseSource() {
    return licenseSource;
  }
}
