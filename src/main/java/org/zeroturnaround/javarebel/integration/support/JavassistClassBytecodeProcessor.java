package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * A bytecode processor that changes the class with Javassist: the class's bytes are read into a
 * {@link CtClass}, whose classes are looked up through the class's loader.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("JavassistClassBytecodeProcessor");

  public byte[] process(ClassLoader loader, String className, byte[] byteCode) {
    try {
      ClassPool cp = new ClassPool();
      if (loader != null) {
        cp.appendClassPath(new LoaderClassPath(loader));
      }
      cp.appendSystemPath();
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(byteCode));
      process(cp, loader, ctClass);
      return ctClass.toBytecode();
    } catch (Throwable e) {
      // the class stays as it was
      log.error("Failed to process " + className, e);
      return byteCode;
    }
  }

  public abstract void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception;
}
