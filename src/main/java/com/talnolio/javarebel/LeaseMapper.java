package com.talnolio.javarebel;

final class LeaseMapper {
  static LicenseResult toLicenseResult(Lease lease) {
    return new LicenseServerResult(lease);
  }
}
