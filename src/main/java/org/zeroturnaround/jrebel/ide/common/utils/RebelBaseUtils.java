/*
 * Checks the folder returned by JRebelCommon.getUserHomeDir for problems and, if it finds one,
 * logs a warning and sends a single IDE error notification with a fixed HTML message. It also
 * lists log files in that same folder to the info log. Both methods are static and independent.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;

import org.zeroturnaround.bundled.org.apache.commons.io.FilenameUtils;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Things around JRebel folder/base
 */
public class RebelBaseUtils {

	private final static Log log = JRebelClientAdapter.getInstance().getLogger(RebelBaseUtils.class);

	/**
	 * Whichever issue is found, the user gets this same text; the specific issue appears only in
	 * the warning log.
	 */
	private static final String MESSAGE = "The rebel.base path must not contain spaces and has to have read and write permissions. <a href=\"http://docs.example/jrebel/misc/agentsettings.html#jrebel-base-folder-configuration\">Read more here.</a>";

	public enum RebelFolderIssue {
		NOT_A_FOLDER, SPACE_AT_PATH, NO_WRITE_ACCESS;
	}

	@SuppressWarnings("ConstantConditions")
	public static void checkRebelFolderSource() {
		final File rebelFolder = JRebelCommon.getUserHomeDir();

		final String path = FilenameUtils.normalize(rebelFolder.getAbsolutePath());
		final boolean noFolder = !rebelFolder.isDirectory();
		final boolean hasSpace = path.contains(" ");
		final boolean noWriteAccess = !rebelFolder.canWrite();

		// Only the first matching issue is kept, checked in the order not a folder, no write
		// access, spaces. For example, a writable folder whose path contains a space yields
		// SPACE_AT_PATH, while a path that has a space and no write access reports
		// NO_WRITE_ACCESS.
		RebelFolderIssue issue = null;
		if (noFolder) {
			issue = RebelFolderIssue.NOT_A_FOLDER;
		} else if (noWriteAccess) {
			issue = RebelFolderIssue.NO_WRITE_ACCESS;
		} else if (hasSpace) {
			issue = RebelFolderIssue.SPACE_AT_PATH;
		}

		if (issue != null) {
			log.warn("Detected issues in JRebel home folder - " + issue);

			UserNotifications
				.getInstance()
				.startNotification(Repeat.ONCE, Area.IDE, Level.ERROR)
				.setMessage(new HtmlMessageProducer(
					"JRebel",
					MESSAGE))
				.immediate()
				.send();
		}
	}

	public static void detectLogFiles() {
		final File f = JRebelCommon.getUserHomeDir();
		// Lists only direct entry names, without recursing into subfolders; a name matches if it
		// ends in .log or .log.zip.
		final String[] names = f.list();
		// The folder may be missing or unreadable
		if (names == null) {
			return;
		}
		for (String name : names) {
			if (name.endsWith(".log.zip") || name.endsWith(".log")) {
				log.info("log file: {}", name);
			}
		}
	}
}
