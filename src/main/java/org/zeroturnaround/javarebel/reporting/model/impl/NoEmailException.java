/*
 * Unchecked exception with no fields or message of its own.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

public class NoEmailException extends RuntimeException {

    private static final long serialVersionUID = 1L;

}
