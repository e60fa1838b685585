/*
 * Keeps before handlers and after handlers in two synchronized maps keyed by identifier. The
 * factory registers handlers through the add methods, and patched classes reach them through the
 * invoke or get methods. Adding again under the same identifier replaces the earlier handler.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class AccessorImpl implements Accessor {

  private static final Logger log = LoggerFactory.getLogger(AccessorImpl.class.getSimpleName());

  /**
   * Each map is wrapped with Collections.synchronizedMap, so each put or get from a different
   * thread runs under that map's lock. The two maps are independent, so one identifier can name
   * both a before handler and an after handler.
   */
  private final Map<String, BeforeMethodCallHandler> beforeMap = Collections.synchronizedMap(new HashMap<String, BeforeMethodCallHandler>());
  private final Map<String, AfterMethodCallHandler> afterMap = Collections.synchronizedMap(new HashMap<String, AfterMethodCallHandler>());

  public void invokeBeforeHandler(String identifier, Object invoker, String methodName, Object[] args) {
    BeforeMethodCallHandler handler = beforeMap.get(identifier);

    // An unknown identifier is logged with a NotFoundException that names the factory class, and
    // the method returns without throwing, so nothing is dispatched.
    if (handler == null){
      log.error("Handler missing.", new NotFoundException("Handler "+identifier+" not found from " +
          MiscUtil.identityToString(JavaCodeInvokerCBPFactory.class) ));
      return;
    }

    handler.onInsertBefore(invoker, methodName, args);
  }

  public void invokeAfterHandler(String identifier, Object invoker, String methodName, Object[] args, ReturnValue returnValue) {
    AfterMethodCallHandler handler = afterMap.get(identifier);

    if (handler == null){
      log.error("Handler missing.", new NotFoundException("Handler "+identifier+" not found from " +
          MiscUtil.identityToString(JavaCodeInvokerCBPFactory.class) ));
      return;
    }

    handler.onInsertAfter(invoker, methodName, args, returnValue);
  }

  public void addBeforeMethodCallHandler(String identifier, BeforeMethodCallHandler bmcHandler) {
    beforeMap.put(identifier, bmcHandler);
  }

  public void addAfterMethodCallHandler(String identifier, AfterMethodCallHandler bmcHandler) {
    afterMap.put(identifier, bmcHandler);
  }

  /**
   * Returns null when nothing is registered, and unlike the invoke methods it logs nothing.
   */
  public BeforeMethodCallHandler getBeforeHandler(String identifier) {
    return beforeMap.get(identifier);
  }

  public AfterMethodCallHandler getAfterHandler(String identifier) {
    return afterMap.get(identifier);
  }

}
