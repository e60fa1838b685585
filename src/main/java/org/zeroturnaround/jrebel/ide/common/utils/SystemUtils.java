package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class SystemUtils {

	private SystemUtils() {
	}

	/**
	 * @return the name with every character other than letters, digits, '.', '-' and '_' replaced by '_'
	 */
	public static String ensurePathAndURLSafeName(String name) {
		return name == null ? null : name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Opens the link in the system's browser.
	 */
	public static void browseLink(String link) throws IOException {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			throw new IOException("No browser to open " + link);
		}
		try {
			Desktop.getDesktop().browse(new URI(link));
		}
		catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Opens the link in the system's browser, ignoring failures.
	 */
	public static void silentBrowseLink(String link) {
		try {
			browseLink(link);
		}
		catch (IOException | RuntimeException e) {
			// nothing to do: the user can open the link by hand
		}
	}
}
