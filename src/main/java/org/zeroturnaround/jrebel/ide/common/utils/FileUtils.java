package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Various utility methods focused on files
 */
public final class FileUtils {

	/**
	 * Contains the expiry time of a cached ok result of {@link #isJRebelFolderOk(File, long)} per path
	 */
	private static final Map<String, Long> CACHED_OK_VALUE = new ConcurrentHashMap<String, Long>();

	private FileUtils() {
	}

	/**
	 * Checks whether all files and folders have read/write access or not
	 *
	 * @param jrebelBase The rebel.base folder
	 * @param timeToCacheResultInMilliseconds Time to cache result. If the result is ok, it is cached for this time
	 *           period. If it is not positive, the cache is removed.
	 * @return the list of files which can not be read/write or an empty list if all is ok
	 */
	@NotNull
	public static List<String> isJRebelFolderOk(@NotNull File jrebelBase, long timeToCacheResultInMilliseconds) {
		final String path = jrebelBase.getAbsolutePath();

		//firstly check whether the result for this folder was cached
		final Long cached = CACHED_OK_VALUE.get(path);

		if (cached != null && System.currentTimeMillis() < cached) {
			return Collections.emptyList();
		}

		// If the jrebel base folder does not exist, it is ok.
		if (!jrebelBase.exists()) {
			return Collections.emptyList();
		}

		if (!jrebelBase.canRead() || !jrebelBase.canWrite()) {
			return Collections.singletonList(jrebelBase.getName());
		}

		final Iterator<File> iterator = org.zeroturnaround.bundled.org.apache.commons.io.FileUtils.iterateFiles(jrebelBase, null, false);
		final List<String> violators = new ArrayList<String>();

		// Collect the files which can be neither read nor written, skipping folders and log/backup files
		while (iterator.hasNext()) {
			final File file = iterator.next();
			final String name = file.getName().toLowerCase(Locale.ENGLISH);

			if (file.isDirectory()) {
				continue;
			}

			if (!name.contains(".")) {
				continue;
			}

			if (name.endsWith(".log") || name.endsWith(".bak") || name.contains(".log.")) {
				continue;
			}

			if (file.canWrite() || file.canRead()) {
				continue;
			}

			violators.add(file.getName());
		}

		if (timeToCacheResultInMilliseconds <= 0) {
			CACHED_OK_VALUE.remove(path);
		} else if (violators.isEmpty()) {
			CACHED_OK_VALUE.put(path, System.currentTimeMillis() + timeToCacheResultInMilliseconds);
		}

		return violators;
	}

	/**
	 * Creates a folder if it does not exist yet
	 *
	 * @param dir Folder to create
	 * @return The given folder
	 */
	@NotNull
	public static File ensureFolderExists(@NotNull File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
