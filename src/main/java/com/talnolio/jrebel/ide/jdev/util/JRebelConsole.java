package com.talnolio.jrebel.ide.jdev.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.ide.log.LogManager;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The JRebel console: JRebel's lines in JDeveloper's log window.
 */
public final class JRebelConsole implements ConsoleLog.IdeConsoleLogger {

  private static final JRebelConsole INSTANCE = new JRebelConsole();
  private static final Log log = Log.getInstance(JRebelConsole.class);

  private JRebelConsole() {
  }

  public static JRebelConsole getInstance() {
    return INSTANCE;
  }

  @Override
  public void error(String text, Throwable t) {
    print("ERROR", text + "\n" + stackTrace(t));
  }

  @Override
  public void error(String text) {
    print("ERROR", text);
  }

  @Override
  public void warn(String text, Throwable t) {
    print("WARN", text + "\n" + stackTrace(t));
  }

  @Override
  public void warn(String text) {
    print("WARN", text);
  }

  @Override
  public void info(String text) {
    print("INFO", text);
  }

  @Override
  public void debug(String text) {
    if (canLogDebug()) {
      print("DEBUG", text);
    }
  }

  @Override
  public boolean canLogDebug() {
    return log.isDebugEnabled();
  }

  @Override
  public void openConsole() {
    LogManager.getLogManager().showLog();
  }

  private static void print(String level, String text) {
    LogManager.getLogManager().getMsgPage().log("JRebel " + level + ": " + text);
  }

  private static String stackTrace(Throwable t) {
    StringWriter out = new StringWriter();
    t.printStackTrace(new PrintWriter(out));
    return out.toString();
  }
}
