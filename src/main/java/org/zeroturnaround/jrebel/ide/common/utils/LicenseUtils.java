/*
 * Answers yes-or-no questions about a LicensingStatus by combining the status's own valid and
 * expired flags with its license's type, where EVALUATION marks a trial. It also reads the
 * preferred license setting from the default configuration, asks the licensing singleton about
 * trial footprints and trial end dates, dumps a status to the trace log, finds a license file in
 * the user home folder, and formats expiry dates in English. Every method is static and stateless,
 * so calls may come in any order; the only shared state is the logger.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Utilities around licensing
 * <p/>
 * <p>This class is IDE independent</p>
 */
public class LicenseUtils {

	/**
	 * Obtained once, when the class loads, from the client adapter singleton; only
	 * getDetectedTrialEndDate and traceLog write to it.
	 */
	private final static Log log = JRebelClientAdapter.getInstance().getLogger(LicenseUtils.class);

	/**
	 * Counts any status that is not valid as missing, so an expired license also counts as
	 * missing.
	 */
	public static boolean isMissing(LicensingStatus licensingStatus) {
		return !licensingStatus.isValid();
	}

	/**
	 * Through isTrial this requires a non-null license, so a valid status without a license is
	 * never a valid trial.
	 */
	public static boolean isValidTrial(LicensingStatus licensingStatus) {
		return isTrial(licensingStatus) && licensingStatus.isValid();
	}

	public static boolean isExpiredTrial(LicensingStatus licensingStatus) {
		return isTrial(licensingStatus) && licensingStatus.isExpired();
	}

	/**
	 * Mirror of isValidTrial: a null license gives false here too, so a valid status without a
	 * license is neither a valid trial nor a valid non-trial.
	 */
	public static boolean isValidNonTrial(LicensingStatus licensingStatus) {
		return licensingStatus.license != null && LicenseType.EVALUATION != licensingStatus.license.getLicenseType() && licensingStatus.isValid();
	}

	public static boolean isExpiredNonTrial(LicensingStatus licensingStatus) {
		return licensingStatus.license != null && LicenseType.EVALUATION != licensingStatus.license.getLicenseType() && licensingStatus.isExpired();
	}

	/**
	 * Returns false when the status has no license, instead of failing on the null.
	 */
	public static boolean isTrial(LicensingStatus licensingStatus) {
		// 129 is the trial license type
		return licensingStatus.license != null && LicenseType.EVALUATION == licensingStatus.license.getLicenseType();
	}

	/**
	 * Any one of three conditions is enough: not a trial while expired or valid, an activation
	 * status, or the preferred license setting equal to 1. For example, a valid status with no
	 * license gives isTrial false and isValid true, so the result is true. A trial that has an
	 * activation status makes both isTrial and isNonTrial true.
	 */
	public static boolean isNonTrial(LicensingStatus licensingStatus) {
		return (!isTrial(licensingStatus) && (licensingStatus.isExpired() || licensingStatus.isValid()))
			|| licensingStatus.hasActivationStatus()
			|| isPreferredLicenseServer();
	}

	public static Boolean hasFootprintOfTrial() {
		return JRebelLicensing.getInstance().isTrialFootprintDetected(false);
	}

	public static Calendar getDetectedTrialEndDate() {
		log.debug("Request for detected trial date");
		return JRebelLicensing.getInstance().getFoundTrialLicenseEndDate();
	}

	public static boolean isLicenseServerConnectionFailure(LicensingStatus licensingStatus) {
		return licensingStatus.isLicenseServerConnectionFailure();
	}

	/**
	 * True only when the configured value is exactly 1; any exception while reading the
	 * configuration gives false instead of propagating.
	 */
	public static boolean isPreferredLicenseServer() {
		try {
			return 1 == JRebelConfiguration.getDefault().preferredLicense().getValue();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same check as isPreferredLicenseServer but against 2, so the two methods are never both true
	 * for one configuration value.
	 */
	public static boolean isPreferredMyJRebel() {
		try {
			return 2 == JRebelConfiguration.getDefault().preferredLicense().getValue();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The full message is built before log.trace is called, whatever the log level is.
	 */
	public static void traceLog(LicensingStatus licensingStatus) {
		log.trace(toString(licensingStatus));
	}

	/**
	 * A null status yields a single line. Otherwise each field goes on its own line, and optional
	 * parts are added only when present: the error when hasError is true, the validity dates when
	 * non-null, the server details for SERVER-sourced licenses, and the license error message when
	 * non-null.
	 */
	private static String toString(LicensingStatus licensingStatus) {
		StringBuilder message = new StringBuilder();

		if (licensingStatus == null) {
			message.append("Null licensingStatus");
		} else {
			message.append("\nLicensingStatus: ").append(licensingStatus);
			message.append("\nLicensingStatus valid: ").append(licensingStatus.isValid());
			message.append("\nLicensingStatus expired: ").append(licensingStatus.isExpired());
			if (licensingStatus.hasError()) {
				message.append("\nLicensingStatus error: ").append(licensingStatus.error);
			}
			Licensing.SDKLicenseInfo license = licensingStatus.license;
			if (license != null) {
				message.append("\nlicense: ").append(license);
				message.append("\nlicense valid: ").append(license.isValid());
				message.append("\nlicense type: ").append(license.getTypeAsString());
				message.append("\nlicense source: ").append(license.getSourceAsString());
				if (license.getValidFrom() != null) {
					message.append("\nlicense validFrom: ").append(license.getValidFrom().getTime());
				}
				if (license.getValidUntil() != null) {
					message.append("\nlicense validUntil: ").append(license.getValidUntil().getTime());
				}
				message.append("\nlicense email: ").append(license.getEMail());
				message.append("\nlicense guid: ").append(license.getGuid());
				message.append("\nlicense licensee: ").append(license.getLicenseeName());
				message.append("\nlicense organization: ").append(license.getLicenseeOrganization());
				message.append("\nlicense orderId: ").append(license.getOrderId());
				message.append("\nlicense file: ").append(license.getLicenseFile());
				message.append("\nlicense location: ").append(license.getLicenseLocation());
				message.append("\nlicense uid: ").append(license.getUid());

				// 3 is the license server source
				if (license.getLicenseSource() == LicenseSource.SERVER) {
					message.append("\nlicense LS guid: ").append(license.getLicenseServerGuid());
					message.append("\nlicense LS version: ").append(license.getLicenseServerVersion());
					message.append("\nlicense LS tokenType: ").append(license.getLsTokenType());
					message.append("\nlicense offline: ").append(license.isOfflineLease());
				}
				if (license.getErrorMessage() != null) {
					message.append("\nlicense error: ").append(license.getErrorMessage());
				}
			}
			message.append("\nactivationStatus: ").append(licensingStatus.activationStatus);
			message.append("\n");
		}

		return message.toString();
	}

	/**
	 * @return the license file in the user home folder if the file exists, otherwise <code>null</code>
	 */
	@Nullable
	public static File findDefaultLicenseFile() {
		// Stays null unless the home folder is a directory and it holds a regular file named
		// jrebel.lic.
		File result = null;
		File folder = JRebelCommon.getUserHomeDir();
		if (folder.isDirectory()) {
			File defaultLicenseFile = new File(folder, "jrebel.lic");
			if (defaultLicenseFile.isFile()) {
				result = defaultLicenseFile;
			}
		}
		return result;
	}

	/**
	 * The long English style spells out the month and shows day and year, with no time of day.
	 */
	public static String getExpiryDateDisplayStringForDedicatedLicense(Date date) {
		// Long format with year included
		DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH);
		return dateFormat.format(date);
	}

	public static String getExpiryDateDisplayStringForOfflineLease(Date date) {
		// Full month name, two-digit day, four-digit year and 24-hour time; a new formatter per
		// call means no formatter instance is shared between callers.
		DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.ENGLISH);
		return dateFormat.format(date);
	}
}
