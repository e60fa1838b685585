package org.zeroturnaround.javarebel;

/**
 * Changes the bytecode of a class before it is defined.
 */
public interface ClassBytecodeProcessor {

  /**
   * @return the new bytecode of the class
   */
  byte[] process(ClassLoader loader, String className, byte[] byteCode);
}
