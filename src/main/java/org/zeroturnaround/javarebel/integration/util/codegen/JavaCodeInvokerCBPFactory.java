/*
 * Builds processors by pairing each handler with the identifier its processor computes and
 * registering the handler under it in the accessor. That accessor is obtained once, at
 * construction, from the provider class's getAccessor(). Each processor receives the same provider
 * class, so the injected code reaches the same accessor at run time. The logging methods turn a
 * LogPolicy into handlers and return a no-op processor when the policy's logger is disabled. The
 * cache and naming flags are read when a processor or handler is created, so set them before the
 * calls they should affect.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Creates bytecode processors that insert calls to before and after handlers
 * into selected methods and constructors.
 *
 * <p>Handlers are registered in an accessor, which is obtained from the public static
 * getAccessor() method of the accessor provider class.
 */
public class JavaCodeInvokerCBPFactory {
  private static final Logger factoryLog = LoggerFactory.getLogger(JavaCodeInvokerCBPFactory.class.getSimpleName());

  /**
   * Static, so every factory that uses this class as provider shares one handler registry.
   */
  private static final Accessor defaultAccessor = new AccessorImpl();

  /**
   * Passed to each processor so that the generated code calls this class's getAccessor().
   */
  private volatile Class<?> accessorProviderClass;

  private final Accessor accessor;

  private volatile boolean useLocalCache = true;

  private volatile boolean useReflectionOnInstanceNaming = true;

  /**
   * Use this class (JavaCodeInvokerCBPFactory) as accessor provider
   */
  public JavaCodeInvokerCBPFactory() {
    this(JavaCodeInvokerCBPFactory.class);
  }

  /**
   * @param accessorProvider class which provides public static method getAccessor()
   */
  public JavaCodeInvokerCBPFactory(Class<?> accessorProvider) {
    // validate runs first, so a wrong signature gets a specific IllegalArgumentException before
    // the reflective call. Any other failure, such as a missing getAccessor or an exception thrown
    // by it, is logged and wrapped in IllegalArgumentException.
    try {
      validate(accessorProvider);

      this.accessorProviderClass = accessorProvider;
      Method getAccessor = accessorProviderClass.getDeclaredMethod("getAccessor");
      // The method is static, so the receiver is null.
      accessor = (Accessor) getAccessor.invoke(null);
    }
    catch (Exception e) {
      factoryLog.error(e);
      if (e instanceof IllegalArgumentException) {
        throw (IllegalArgumentException) e;
      } else {
        throw new IllegalArgumentException(e);
      }
    }
  }

  /**
   * When <code>true</code> each intercepted class gets a static handler cache field
   * __jrJavaCodeInvokerCache. Each intercepted method first looks up its handler
   * from that cache and only on a miss gets it from the accessor and caches it.
   *
   * <p>
   * When <code>false</code> each intercepted method calls the accessor directly on
   * every invocation.
   */
  public void setUseLocalCache(boolean useLocalCache) {
    this.useLocalCache = useLocalCache;
  }

  private void validate(Class<?> accessor) throws Exception {
    // getDeclaredMethod finds only a no-argument method declared on this class itself, not an
    // inherited one. If there is none it throws NoSuchMethodException.
    Method getAccessor = accessor.getDeclaredMethod("getAccessor");

    // The return type must be exactly Accessor, so a method declared to return a subtype such as
    // AccessorImpl is rejected.
    if (!getAccessor.getReturnType().equals(Accessor.class)) {
      throw new IllegalArgumentException("Wrong return type for getAccessor() in " + accessor);
    }
    if (!Modifier.isPublic(getAccessor.getModifiers()) || !Modifier.isStatic(getAccessor.getModifiers())) {
      throw new IllegalArgumentException("getAccessor() must be public static in " + accessor);
    }
  }

  /**
   * Matches the signature that validate checks, which lets the no-argument constructor use this
   * class as provider.
   */
  public static Accessor getAccessor() {
    return defaultAccessor;
  }

  public boolean isUseReflectionOnInstanceNaming() {
    return useReflectionOnInstanceNaming;
  }

  /**
   * Read only when a logging handler is created, so a change affects only later logMethod calls.
   */
  public void setUseReflectionOnInstanceNaming(boolean useReflectionOnInstanceNaming) {
    this.useReflectionOnInstanceNaming = useReflectionOnInstanceNaming;
  }

  public ClassBytecodeProcessor logMethodExit(LogPolicy logPolicy, String[] methodNames) {
    return logMethodExit(logPolicy, new MethodNameBasedSelector(methodNames));
  }

  public ClassBytecodeProcessor logMethodEntry(LogPolicy logPolicy, String[] methodNames) {
    return logMethodEntry(logPolicy, new MethodNameBasedSelector(methodNames));
  }

  public ClassBytecodeProcessor logMethodInvocation(LogPolicy logPolicy, String[] methodNames) {
    return logMethodInvocation(logPolicy, new MethodNameBasedSelector(methodNames));
  }

  public ClassBytecodeProcessor logMethodInvocation(LogPolicy logPolicy, BehaviorSelector behaviorSelector) {
    // With the logger disabled, classes are left unpatched and no handler is registered.
    if (!logPolicy.getLogger().isEnabled()) {
      return EMPTY_PROCESSOR;
    }

    final ClassBytecodeProcessor aProcessor = logMethodExit(logPolicy, behaviorSelector);
    final ClassBytecodeProcessor bProcessor = logMethodEntry(logPolicy, behaviorSelector);

    return new ClassBytecodeProcessor() {
      public byte[] process(ClassLoader loader, String className, byte[] byteCode) {
        // Entry patching runs first, and exit patching then works on its output bytes.
        byteCode = bProcessor.process(loader, className, byteCode);
        byteCode = aProcessor.process(loader, className, byteCode);

        return byteCode;
      }
    };
  }

  public ClassBytecodeProcessor logMethodEntry(LogPolicy logPolicy, BehaviorSelector behaviorSelector) {
    if (!logPolicy.getLogger().isEnabled()) {
      return EMPTY_PROCESSOR;
    }

    BeforeMethodCallHandler handler = LoggingCallHandlerUtil.createMethodEnterLogHandler(logPolicy, useReflectionOnInstanceNaming);

    return insertBefore(handler, behaviorSelector);
  }

  public ClassBytecodeProcessor logMethodExit(LogPolicy logPolicy, BehaviorSelector behaviorSelector) {
    if (!logPolicy.getLogger().isEnabled()) {
      return EMPTY_PROCESSOR;
    }

    AfterMethodCallHandler handler = LoggingCallHandlerUtil.createMethodExitLogHandler(logPolicy, useReflectionOnInstanceNaming);

    return insertAfter(handler, behaviorSelector);
  }

  public ClassBytecodeProcessor insertAfter(AfterMethodCallHandler handler, BehaviorSelector selector) {
    // The handler is registered under the processor's identifier before the processor is returned,
    // so the key compiled into classes is present in the accessor. useLocalCache is captured now,
    // and later changes to it don't affect this processor.
    MethodInvokerCBP cbp = new InsertAfterMethodInvokerCBP(handler, selector, accessorProviderClass, useLocalCache);
    accessor.addAfterMethodCallHandler(cbp.getIdentifier(), handler);
    return cbp;
  }

  public ClassBytecodeProcessor insertAfter(AfterMethodCallHandler handler, String[] methodNames) {
    BehaviorSelector selector = new MethodNameBasedSelector(methodNames);
    return insertAfter(handler, selector);
  }

  public ClassBytecodeProcessor insertBefore(BeforeMethodCallHandler handler, BehaviorSelector selector) {
    MethodInvokerCBP cbp = new InsertBeforeMethodInvokerCBP(handler, selector, accessorProviderClass, useLocalCache);
    // Same registration as insertAfter, but in the before map.
    accessor.addBeforeMethodCallHandler(cbp.getIdentifier(), handler);
    return cbp;
  }

  public ClassBytecodeProcessor insertBefore(BeforeMethodCallHandler handler, String[] methodNames) {
    BehaviorSelector selector = new MethodNameBasedSelector(methodNames);
    return insertBefore(handler, selector);
  }

  /**
   * Holds no state, so one instance serves every disabled-logging case.
   */
  private static final ClassBytecodeProcessor EMPTY_PROCESSOR = new JavassistClassBytecodeProcessor() {
    public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    }
  };
}
