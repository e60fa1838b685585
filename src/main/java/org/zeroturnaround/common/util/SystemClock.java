/*
 * Provides Clock time straight from the JVM's wall clock.
 */
package org.zeroturnaround.common.util;

public final class SystemClock implements Clock {

	@Override
	public long currentTimeMillis() {
		// Epoch milliseconds; jumps if the system clock is reset.
		return System.currentTimeMillis();
	}
	
}
