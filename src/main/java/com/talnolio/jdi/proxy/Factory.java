package com.talnolio.jdi.proxy;

/**
 * Makes proxies of one class of the JDI implementation that pass the calls on to a wrapper.
 */
public interface Factory {
  Object newInstance(Object wrapper, Object underlying);
}
