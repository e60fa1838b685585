package org.zeroturnaround.jrebel.ide.common.utils;

/**
 * Pretty printing of time.
 *
 * <p>This class is IDE independent but should be used carefully, especially
 * in case of very big numbers</p>
 */
public final class PrettyPrint {

	/**
	 * Pretty prints provided time
	 *
	 * @param ms Time in milliseconds
	 * @return Textual representation of the given time
	 */
	public static String duration( long ms ) {
		StringBuffer sb = new StringBuffer(32);

		long seconds = ms/1000;
		long minutes = seconds/60;
		long hours = minutes/60;
		long days = hours/24;

		// Only days is not wrapped, so it holds every whole day. For example, 90061001 ms prints
		// 1d1h1m1.001s.
		sb.append(days).append('d');
		sb.append(hours%24).append('h');
		sb.append(minutes%60).append('m');
		sb.append(seconds%60).append('.');
		sb.append(String.format("%03d", ms%1000)).append('s');

		return sb.toString();

	}
}
