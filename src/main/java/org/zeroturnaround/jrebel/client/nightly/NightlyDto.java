/*
 * Holds a nightly build's parsed version and raw timestamp text in public final fields. The
 * package-private constructor limits creation to this package, and toString feeds the lookup's
 * debug log.
 */
package org.zeroturnaround.jrebel.client.nightly;

import org.zeroturnaround.common.Version;

public class NightlyDto {

  public final Version nightlyVersion;
  public final String nightlyTimestamp;

  NightlyDto(Version nightlyVersion, String nightlyTimestamp) {
    this.nightlyVersion = nightlyVersion;
    this.nightlyTimestamp = nightlyTimestamp;
  }

  @Override
  public String toString() {
    return "NightlyDto [nightlyVersion=" + nightlyVersion + ", nightlyTimestamp=" + nightlyTimestamp + "]";
  }

}
