package com.talnolio.jdi.util;

import com.talnolio.jdi.proxy.FactoryBuilder;

/**
 * What the JDI wrappers do for the IDE they run in. The IDE sets its own instance before the first debugger connects.
 */
public class Configuration {

  private static volatile Configuration instance = new Configuration();

  public static Configuration getInstance() {
    return instance;
  }

  public static void setInstance(Configuration configuration) {
    instance = configuration;
  }

  /** Copy breakpoint and class prepare requests onto reloaded versions of classes. */
  public boolean handleBreakpoints() {
    return true;
  }

  /** Show the fields of reloaded classes as they are now and read them through JRebel. */
  public boolean handleFields() {
    return true;
  }

  /** Show the methods of reloaded classes as they are now and call them through JRebel. */
  public boolean handleMethods() {
    return true;
  }

  /** Let stepping pass over code that JRebel generated. */
  public boolean handleStepping() {
    return true;
  }

  public boolean hideRebelStackFrames() {
    return true;
  }

  public boolean hideRebelThreads() {
    return true;
  }

  /** Show the original class where the debugged VM runs a reloaded version of it. */
  public boolean dontExposeVersionedTypes() {
    return true;
  }

  public boolean preventSteppingToRebelCode() {
    return true;
  }

  /** Read the debugged VM's events on a thread of our own, so that waiting for them can time out. */
  public boolean pumpEvents() {
    return false;
  }

  /** Leave the reloaded versions of classes out of the class lists. */
  public boolean hideRebelClasses() {
    return true;
  }

  public VMConnectionController getVMConnectionController() {
    return null;
  }

  public FactoryBuilder getWrapperProxyBuilder() {
    return new FactoryBuilder();
  }

  public int getIDEType() {
    return 0;
  }

  public String ideIdentification() {
    return "JDI";
  }

  /** The IDE identification as JRebel in the debugged VM takes it: its first eight characters packed into a long. */
  public long ideIdentificationAsCode() {
    String id = ideIdentification();
    long code = 0;
    for (int i = 0; i < 8; i++) {
      code = (code << 8) | (i < id.length() ? (id.charAt(i) & 0xff) : 0);
    }
    return code;
  }

  /** Drops what the IDE's debugger has cached of classes that were reloaded. */
  public void removeCacedData() {
  }
}
