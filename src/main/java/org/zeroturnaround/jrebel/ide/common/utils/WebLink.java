package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Web links the IDE opens in the user's browser.
 */
public class WebLink {

	public static final String JREBEL_RENEW_LICENSE = "https://vendor.example/software/jrebel/renew/";

	private WebLink() {
	}

	/**
	 * Opens the link in the external browser, off the calling thread.
	 */
	public static void browseAsync(final String link) {
		SharedScheduler.getExecutor().execute(() -> JRebelClientAdapter.getInstance().openUrlInExternalBrowser(link));
	}

	/**
	 * @return the link with the parameters added to its query string, URL-encoded
	 */
	public static String addParametersToLink(String link, Map<String, String> parameters) {
		StringBuilder result = new StringBuilder(link);
		char separator = link.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			result.append(separator).append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
			separator = '&';
		}
		return result.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
