package com.talnolio.http.proxy.impl;

import com.talnolio.http.proxy.ProxyInitializer;

/**
 * Provides the ProxyInitializer implementation, loaded reflectively.
 */
public class ProxyInitializerFactory {

  private static final ProxyInitializer INSTANCE;

  static {
    ProxyInitializer result;
    try {
      // the implementation is looked up by name instead of being referenced directly
      Class<?> initializer = Class.forName("com.talnolio.http.proxy.ProxyInitializerImpl");
      result = (ProxyInitializer) initializer.newInstance();
    }
    catch (Exception e) {
      throw new IllegalStateException("ProxyInitializerImpl not found", e);
    }
    INSTANCE = result;
  }

  public static ProxyInitializer getInstance() {
    return INSTANCE;
  }
}
