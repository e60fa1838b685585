/*
 * Uses Javassist to rewrite a class so that each selected method, and each selected constructor
 * that calls super, reports its outcome to the after handler registered under this processor's
 * identifier. For each match it inserts source after the body for a normal return and adds a catch
 * on Throwable for the exceptional path, and createInvokerCode builds both snippets. The
 * identifier comes from the handler's identity, and the factory registers the handler under that
 * same value. At run time the injected code finds the handler either through the provider's
 * getAccessor() or through a static cache field in the class.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class InsertAfterMethodInvokerCBP extends JavassistClassBytecodeProcessor implements MethodInvokerCBP {

  private static final Logger log = LoggerFactory.getLogger(InsertAfterMethodInvokerCBP.class.getSimpleName());

  /**
   * Name of the static field that InternalUtil adds when caching is on. The injected code calls
   * get and put on the field by this name.
   */
  private static final String CACHE_FIELD_NAME = "__jrJavaCodeInvokerCache";

  private final BehaviorSelector selector;
  private final String identifier;
  private final Class<?> accessorProvider;
  private final boolean isCache;

  public InsertAfterMethodInvokerCBP(AfterMethodCallHandler handler, BehaviorSelector selector,
                                     Class<?> accessorProvider, boolean useLocalCache)
  {
    this.selector = selector;
    this.accessorProvider = accessorProvider;
    // The factory reads this value through getIdentifier and registers the handler under it, so
    // the string compiled into the class matches the accessor key.
    this.identifier = MiscUtil.identityToString(handler);
    this.isCache = useLocalCache;
  }

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // These imports let the injected source use short names such as ReturnValueFactory and
    // LoggerFactory.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.codegen");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("java.util");
    cp.importPackage(Accessor.class.getName());
    log.trace("Starting patching " + ctClass.getName());

    // The cache field must exist before any method whose injected code names it is compiled.
    if (isCache) {
      InternalUtil.addJavaCodeInvokerCache(ctClass, log, CACHE_FIELD_NAME);
    }

    for (CtMethod method : ctClass.getDeclaredMethods()) {
      if (selector.isHandlerApplied(method)) {
        log.trace("patch method " + method.getMethodInfo());
        method.insertAfter(createInvokerCode(ctClass, method, false));
        // The catch code passes the Throwable to the handler and then rethrows it from its finally
        // block, so callers still get the original exception.
        method.addCatch(createInvokerCode(ctClass, method, true), cp.get(Throwable.class.getName()));
      }
    }
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      // Constructors that delegate to this(...) are skipped, so in such a chain only the
      // constructor that calls super reports.
      if (constructor.callsSuper() && selector.isHandlerApplied(constructor)) {
        log.trace("patch constructor " + constructor.getMethodInfo());
        constructor.insertAfter(createInvokerCode(ctClass, constructor, false));
        constructor.addCatch(createInvokerCode(ctClass, constructor, true), cp.get(Throwable.class.getName()));
      }
    }
    log.trace("Finished patching " + ctClass.getName());
  }

  private String createInvokerCode(CtClass ctClass, CtMethod method, boolean isException) throws NotFoundException {
    // In insertAfter code $_ is Javassist's name for the result. A void method gets a void
    // ReturnValue instead.
    return createInvokerCode(ctClass, method, isException, method.getReturnType().equals(CtClass.voidType), "$_");
  }

  private String createInvokerCode(CtClass ctClass, CtConstructor constructor, boolean isException) throws NotFoundException {
    // A constructor has no result, so $0, the object just built, is passed as the value.
    return createInvokerCode(ctClass, constructor, isException, false, "$0");
  }

  private String createInvokerCode(CtClass ctClass, CtBehavior behavior, boolean isException, boolean returnsVoid, String expectedReturnType) throws NotFoundException {
    // $w boxes a primitive result. For example, for a method returning int this builds
    // ReturnValueFactory.valueType(($w)$_), which hands over an Integer.
    String resultingType = returnsVoid ? "ReturnValueFactory.voidType()" : "ReturnValueFactory.valueType((" + "$w" + ")" + expectedReturnType + ")";
    // On the catch path $e is the caught Throwable, and the void flag is passed along with it.
    String returnValue = !isException ? resultingType : "ReturnValueFactory.exceptionType($e, " + returnsVoid + ")";
    boolean isStatic = Modifier.isStatic(behavior.getModifiers());
    // Static members have no $0, so the class literal is passed as the invoker.
    String thisRef = !isStatic ? "$0" : ctClass.getName() + ".class";

    // Without the cache, each call looks up the accessor and dispatches by identifier. Any
    // Exception thrown while doing so is logged and swallowed, so the handler does not change a
    // normal return. On the catch path, the finally block rethrows $e.
    if (!isCache) {
      return new StringBuilder()
        .append("try {  ").append(Accessor.class.getName()).append(" _jrAccessor = ").append(accessorProvider.getName()).append(".getAccessor();")
        .append("  _jrAccessor.invokeAfterHandler(\"").append(identifier).append("\", ").append(thisRef).append(", \"").append(behavior.getName()).append("\", $args, ").append(returnValue).append(");")
        .append("} catch (Exception _jrEx) {")
          .append("  LoggerFactory.getLogger(\"JavaCodeInvokerCBPFactory\").error(_jrEx);")
        .append("} finally {")
          .append("  ").append(isException ? "throw $e;" : "")
        .append("}")
        .toString();
    } else {
      // With the cache, the handler is read from the class's static field by identifier. On a miss
      // it is fetched from the accessor and stored, so later calls skip the accessor. Error
      // handling and rethrowing are the same as in the uncached form.
      return new StringBuilder()
        .append("try {  ").append(AfterMethodCallHandler.class.getName()).append(" _handler = (").append(AfterMethodCallHandler.class.getName()).append(")").append(CACHE_FIELD_NAME).append(".get(\"").append(identifier).append("\");")
        .append("  if (_handler == null) {")
        .append("    ").append(Accessor.class.getName()).append(" _jrAccessor = ").append(accessorProvider.getName()).append(".getAccessor();")
        .append("    _handler = _jrAccessor.getAfterHandler(\"").append(identifier).append("\");")
        .append("    ").append(CACHE_FIELD_NAME).append(".put(\"").append(identifier).append("\", _handler);")
        .append("  }")
        .append("  _handler.onInsertAfter(").append(thisRef).append(", \"").append(behavior.getName()).append("\", $args, ").append(returnValue).append(");")
        .append("} catch (Exception _jrEx) {")
          .append("  LoggerFactory.getLogger(\"JavaCodeInvokerCBPFactory\").error(_jrEx);")
        .append("} finally {")
          .append("  ").append(isException ? "throw $e;" : "")
        .append("}")
        .toString();
    }
  }

  /**
   * The key under which the factory registers this processor's handler in the accessor.
   */
  public String getIdentifier() {
    return identifier;
  }

}
