package com.talnolio.javarebel;

/**
 * Status snapshot of a licensing client ({@link LeaseUpdater.LicensingClient#getStatus()}).
 */
public final class ActivationStatus2 {
}
