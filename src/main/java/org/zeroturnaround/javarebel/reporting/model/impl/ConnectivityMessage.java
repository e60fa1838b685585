/*
 * Builds the Connectivity report message. It adds the same license, JVM, system-property and
 * statistics values as the other builders, but no setup-guide state. It then records a pass or
 * fail result for three channels: IDE, core and browser. For each failed channel it also sends the
 * reason.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ConnectivityMessage {

	public static ReportMessage create(SDKLicenseInfo info, boolean ideConnectionNotWorking, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, Preferences ideProps, MetricsStatistics statistics) {
		ReportMessage values = new ReportMessage(MessageType.Connectivity, info);
		StatisticsMessage.licenceAndJvmValues(values, userMetadata, jRebelMetadata, ideProps);
		StatisticsMessage.systemPropertyValues(values);
		StatisticsMessage.statisticsValues(values, statistics);
		// Custom properties
		setConnectivityProperties(values, ideConnectionNotWorking, info);
		// Drops the native-agent value that systemPropertyValues added above.
		values.remove("native-agent");
		return values;
	}

	/**
	 * The IDE channel fails only when the caller passes true, and the reason is then "Offline".
	 * The core and browser results come from extras stored on the license info.
	 */
	private static void setConnectivityProperties(ReportMessage values, boolean ideConnectionNotWorking, SDKLicenseInfo info) {
		setIssue(values, "ide-connection", ideConnectionNotWorking ? "Offline" : null);
		setIssue(values, "core-connection", info.getExtra("mixpanel-core-issue"));
		setIssue(values, "browser-connection", info.getExtra("mixpanel-browser-issue"));
	}

	/**
	 * For example, issue "timeout" on core-connection gives core-connection=false plus
	 * core-connection-issue="timeout". A null or empty issue gives only core-connection=true.
	 */
	private static void setIssue(ReportMessage values, String prop, String issue) {
		boolean testPassed = issue == null || issue.length() <= 0;
		values.add(prop, testPassed);
		if (!testPassed) values.add(prop + "-issue", issue);
	}
}
