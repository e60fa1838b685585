/*
 * Reads whether reporting consent was given from read-only preferences, passing false as the
 * default, and removes personal and license identifiers from a report message before it is sent.
 */
package org.zeroturnaround.javarebel.reporting.util;

import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public class MetricsConsentUtil {

	public static boolean hasGivenConsent(ReadOnlyPreferences preferences) {
		return preferences.getBoolean("reporting.consent", false);
	}

	public static void removePersonalLicenseInformation(ReportMessage values) {

		String[] personalInfo = new String[] {"$email", "order-uid", "$first_name", "$last_name", "$name", "zero-ids",
				"account.id", "$username", "organization", "license-server-guid", "license.uid",
				"license.valid-from", "license.valid-until"};

		for (String key : personalInfo) {
			// Each listed key is passed to addIdentifyOnly with a null value.
			values.addIdentifyOnly(key, null);
		}
	}
}
