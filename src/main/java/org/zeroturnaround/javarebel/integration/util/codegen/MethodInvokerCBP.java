/*
 * A class bytecode processor that also reports a string identifier.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

interface MethodInvokerCBP extends ClassBytecodeProcessor {

  String getIdentifier();
}
