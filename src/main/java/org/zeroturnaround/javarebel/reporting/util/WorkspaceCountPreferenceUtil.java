/*
 * Converts between a map of workspace id to last-used millisecond timestamp and a text form like
 * "a,5;b,7", and counts workspaces used in the last 30 days. Parsing and converting are inverses
 * except for entry order, which follows HashMap iteration.
 */
package org.zeroturnaround.javarebel.reporting.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WorkspaceCountPreferenceUtil {

	private WorkspaceCountPreferenceUtil() {
		// prevent instantiation
	}

	public static Map<String, Long> parseWorkspacesLastUsed(String workspacesLastUsedString) {
		Map<String, Long> workspaceTimestampMap = new HashMap<String, Long>();
		// Empty input yields an empty map.
		if (!"".equals(workspacesLastUsedString)) {
			String[] workspaceTimestampPairs = workspacesLastUsedString.split(";");
			for (int i = 0; i < workspaceTimestampPairs.length; i++) {
				String[] workspaceTimestampPair = workspaceTimestampPairs[i].split(","); //Pair is workspace id, timestamp
				// A duplicate id keeps its last timestamp; a pair with no comma throws
				// ArrayIndexOutOfBoundsException, and a non-numeric timestamp throws
				// NumberFormatException.
				workspaceTimestampMap.put(workspaceTimestampPair[0], Long.parseLong(workspaceTimestampPair[1]));
			}
		}

		return workspaceTimestampMap;

	}

	public static String convertWorkspacesLastUsedToString(Map<String, Long> workspacesLastUsed) {
		StringBuilder stringBuilder = new StringBuilder();
		for (Map.Entry<String, Long> workspaceTimestampPair : workspacesLastUsed.entrySet()) {
			stringBuilder.append(workspaceTimestampPair.getKey()).append(",").append(workspaceTimestampPair.getValue()).append(";");
		}

		// Drops the trailing separator: {a=5,b=7} builds "a,5;b,7;" and becomes "a,5;b,7"; an
		// empty map gives "".
		if (stringBuilder.length() != 0) {
			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		}
		return stringBuilder.toString();
	}

	public static int getWorkspacesUsedInLast30Days(Map<String, Long> workspacesLastUsed) {
		int count = 0;
		Long currentTime = System.currentTimeMillis();

		for (Map.Entry<String, Long> stringLongEntry : workspacesLastUsed.entrySet()) {
			Long workspaceUsageTime = stringLongEntry.getValue();
			// The conversion truncates to whole days, so an age of 30.9 days becomes 30 and
			// counts; future timestamps give negative ages and also count.
			if (TimeUnit.DAYS.convert((currentTime - workspaceUsageTime), TimeUnit.MILLISECONDS) <= 30) {
				count++;
			}
		}
		return count;
	}
}
