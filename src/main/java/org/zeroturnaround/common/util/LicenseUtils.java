/*
 * Static helpers over the licensing singleton and the client configuration. They report whether a
 * trial footprint was found and its end date, and tell whether a licensing status's license comes
 * from a license server or the configuration prefers one. They also turn a status into a
 * multi-line trace dump, look for the default license file in the configured home folder, and
 * format expiry dates in English. No state is kept here apart from the logger.
 */
package org.zeroturnaround.common.util;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class LicenseUtils {
  
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseUtils.class);
  
  public static boolean hasFootprintOfTrial() {
    return JRebelLicensing.getInstance().isTrialFootprintDetected(false);
  }

  public static Calendar getDetectedTrialEndDate() {
    log.debug("Request for detected trial date");
    return JRebelLicensing.getInstance().getFoundTrialLicenseEndDate();
  }

  /**
   * Returns false rather than failing when the status carries no license; the status argument
   * itself must not be null.
   */
  public static boolean isSourceLicenseServer(LicensingStatus licensingStatus) {
    return licensingStatus.license != null && licensingStatus.license.getLicenseSource() == LicenseSource.SERVER;
  }
  
  public static boolean isPreferredLicenseServer() {
    // True only when the configured preferred-license value equals 1; any exception while reading
    // the configuration is treated as false.
    try {
      return 1 == JRebelConfiguration.getDefault().preferredLicense().getValue();
    }
    catch (Exception e) {
      return false;
    }
  }

  public static void traceLog(LicensingStatus licensingStatus) {
    // The full dump is built before the trace call, even when trace output is disabled.
    log.trace(toString(licensingStatus));
  }

  /**
   * A null status yields one line; otherwise each field goes on its own line, each starting with a
   * newline, and the text ends with a newline.
   */
  static String toString(LicensingStatus licensingStatus) {
    StringBuilder message = new StringBuilder();

    if (licensingStatus == null) {
      message.append("Null licensingStatus");
    } else {
      message.append("\nLicensingStatus: ").append(licensingStatus);

      message.append("\nLicensingStatus valid: ").append(licensingStatus.isValid());
      message.append("\nLicensingStatus expired: ").append(licensingStatus.isExpired());
      // The error text is read only when hasError reports an error.
      if (licensingStatus.hasError()) {
        message.append("\nLicensingStatus error: ").append(licensingStatus.errorMessage.getText());
      }

      Licensing.SDKLicenseInfo lic = licensingStatus.license;
      if (lic != null) {
        message.append("\nlicense: ").append(lic);
        message.append("\nlicense valid: ").append(lic.isValid());
        message.append("\nlicense type: ").append(lic.getLicenseType().name());
        message.append("\nlicense source: ").append(lic.getLicenseSource().getCode());
        
        // The validity bounds are printed as Date values and skipped when absent.
        if (lic.getValidFrom() != null)
          message.append("\nlicense validFrom: ").append(lic.getValidFrom().getTime());
        if (lic.getValidUntil() != null)
          message.append("\nlicense validUntil: ").append(lic.getValidUntil().getTime());

        message.append("\nlicense email: ").append(lic.getEMail());
        message.append("\nlicense guid: ").append(lic.getGuid());
        message.append("\nlicense licensee: ").append(lic.getLicenseeName());
        message.append("\nlicense organization: ").append(lic.getLicenseeOrganization());
        message.append("\nlicense orderId: ").append(lic.getOrderId());
        message.append("\nlicense file: ").append(lic.getLicenseFile());
        message.append("\nlicense location: ").append(lic.getLicenseLocation());
        message.append("\nlicense uid: ").append(lic.getUid());
        
        // Lease-server details apply only to server-sourced licenses, so they are omitted for the
        // others.
        if (lic.getLicenseSource() == LicenseSource.SERVER) {
          message.append("\nlicense LS guid: ").append(lic.getLicenseServerGuid());
          message.append("\nlicense LS version: ").append(lic.getLicenseServerVersion());
          message.append("\nlicense offline: ").append(lic.isOfflineLease());
        }
        
        if (lic.getErrorMessage() != null)
          message.append("\nlicense error: ").append(lic.getErrorMessage().getText());
      }

      message.append("\nactivationStatus: ").append(licensingStatus.activationStatus);

      message.append("\n");
    }

    return message.toString();
  }

  @Nullable
  public static File findDefaultLicenseFile(){
    File result = null;
    File folder = JRebelConfiguration.getUserHomeDir();

    if (folder.isDirectory()) {
      File defaultLicenseFile = new File(folder, "jrebel.lic");
      if (defaultLicenseFile.isFile()) result = defaultLicenseFile;
    }
    return result;
  }

  public static String getExpiryDateDisplayStringForDedicatedLicense(Date date) {
	    // Long date style in English whatever the default locale, with no time of day.
	    DateFormat dateFormat = DateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.ENGLISH);

	    return dateFormat.format(date);
	}
	
	public static String getExpiryDateDisplayStringForOfflineLease(Date date) {
		// Full English month name, then a two-digit day, year and 24-hour time, in the default
		// time zone.
		DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.ENGLISH);
		return dateFormat.format(date);
	}

}
