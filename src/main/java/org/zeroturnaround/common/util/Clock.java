package org.zeroturnaround.common.util;

/**
 * A source of the current time (replaceable where time matters).
 */
public interface Clock {

  long currentTimeMillis();
}
