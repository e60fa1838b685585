/*
 * Handle for a timed section; stop ends the measurement.
 */
package com.talnolio.jdi.util;

public interface StopWatch {
    public void stop();
}
