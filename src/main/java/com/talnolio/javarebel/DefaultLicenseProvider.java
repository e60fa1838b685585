package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.ConfigHelper;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.io.File;

import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * Finds the license the configuration names: a License Server lease when the License Server is preferred
 * and set (or an offline lease is kept), else the license file (given, rebel.license, or jrebel.lic in the metadata dir).
 * Returns null when there is none.
 */
public class DefaultLicenseProvider implements LicenseProvider {
  private final String licenseFile;

  public DefaultLicenseProvider(String licenseFile) {
    this.licenseFile = licenseFile;
  }

  @Override
  public LicenseResult load() throws LeaseServerException {
    boolean serverPreferred = RebelConf.getInteger("rebel.preferred.license", 1) == 1 && ConfigHelper.getServerUrl() != null;
    if (serverPreferred || LeaseManager.hasOfflineLease()) {
      try {
        return LeaseMapper.toLicenseResult(LeaseManager.getInstance().refreshLease());
      } catch (ActivationException e) {
        throw new LeaseServerException(e.getErrorMessage() != null ? e.getErrorMessage() : new LicensingMessage(e.getMessage()), e);
      }
    }
    String path = licenseFile != null ? licenseFile : RebelConf.getProperty("rebel.license");
    File file = path != null ? new File(path) : new File(RebelFileLayout.getPreferredMetaDataDir(), "jrebel.lic");
    return file.isFile() ? new FileLicenseProvider(file.getAbsolutePath()).load() : null;
  }
}
