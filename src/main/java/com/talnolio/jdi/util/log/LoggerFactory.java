package com.talnolio.jdi.util.log;

public abstract class LoggerFactory {

  private static volatile LoggerFactory instance = new NopLoggerFactory();

  public static LoggerFactory getInstance() {
    return instance;
  }

  public static void setInstance(LoggerFactory factory) {
    instance = factory == null ? new NopLoggerFactory() : factory;
  }

  public abstract Logger getLogger(String category);
}
