package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;

public class BuildInfoUtil {
	private static final String BUILD_INFO_RESOURCE = "org/zeroturnaround/jrebel/ide/common/" + "build.time";
	/**
	 * Computed once at class initialization. It is null when the resource is missing, empty or
	 * unreadable.
	 */
	private static final String cachedBuildTimestamp = getBuildTimestamp();

	private BuildInfoUtil() {
		// prevent instantiating
	}
	
	private static String getBuildTimestamp() {
		URL resource = BuildInfoUtil.class.getClassLoader().getResource(BUILD_INFO_RESOURCE);
		if (resource == null) {
			return null;
		}
		String buildTimestamp = null;
		InputStream in = null;
		try {
			in = resource.openStream();
			String buildInfoContents = IOUtils.toString(in, "UTF-8");
			// Empty content is treated the same as a missing resource.
			if (buildInfoContents != null && !"".equals(buildInfoContents)) {
				buildTimestamp = buildInfoContents;
			}
		} catch (IOException e) {
			// ignore
		} finally {
			IOUtils.closeQuietly(in);
		}
		return buildTimestamp;
	}
	
	public static String getCopyrightLabelString(String version) {
		String copyrightYear = cachedBuildTimestamp;
		
		// fallback to the given version string
		if (copyrightYear == null) {
			copyrightYear = version;		
		}
		// Only the first four characters are used as the year, so both the timestamp and the
		// fallback version are expected to start with a four-digit year.
		return String.format("© 2007-%s %s",
				copyrightYear.substring(0, 4), "Example Vendor Ltd.");
	}

}
