/*
 * Wraps the parent log so each message goes to the regular log with the "[OUT] " marker and the
 * calling thread's prefix, and is also sent unprefixed to a shared IDE console sink once
 * setConsole has installed one. The sink is one static field shared by every instance, so while it
 * is null only the parent log receives messages. Debug output and throwable detail reach the
 * console only when its debug check allows them, while info, warn and error always reach a set
 * console.
 */
package org.zeroturnaround.jrebel.client.logger;

import org.jetbrains.annotations.NotNull;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * Log that also forwards messages to the IDE console, if one is set.
 *
 * Messages get a special prefix, so such logs can be identified.
 */
public class ConsoleLog extends Log {

  private static final long serialVersionUID = 1L;

  // prefix to identify messages
  private static final String LOG_AREA = "[OUT] ";
  /**
   * Each thread has its own prefix, starting empty, so threads that never call setLogPrefix add
   * nothing after the marker.
   */
  private static final ThreadLocal<String> LOG_PREFIX = new ThreadLocal<String>() {
    protected String initialValue() {
      return "";
    }
  };

  // static impl to reuse between classes
  private static IdeConsoleLogger consoleLogger;

  public ConsoleLog(Class<?> klass) {
    super(klass);
  }

  /**
   * @param klass the console used within this class
   * @return new {@link ConsoleLog} for this class in it's name
   */
  public static ConsoleLog getInstance(@NotNull Class<?> klass) {
    return new ConsoleLog(klass);
  }

  /**
   * @deprecated use {@link #getInstance(Class)}
   */
  @Deprecated
  public static ConsoleLog getInstance(@NotNull String klass) {
    // Always throws, so callers that name the log by a string fail at runtime instead of getting a
    // log.
    throw new IllegalAccessError("Use class-based constructor instead");
  }

  public static void open() {
    if (isConsoleSet()) {
      consoleLogger.openConsole();
    }
  }

  /**
   * With a console set, the console's own setting decides. Otherwise the parent log's debug level
   * decides.
   */
  private boolean canLogDebugToConsole() {
    if (isConsoleSet()) {
      return consoleLogger.canLogDebug();
    } else {
      return isDebugEnabled();
    }
  }

  @Deprecated
  public void trace(String msg, Object... args) {
    super.trace(LOG_AREA + getLogPrefix() + msg, args);
  }

  @Deprecated
  public void trace(String msg, Throwable t) {
    super.trace(LOG_AREA + getLogPrefix() + msg, t);
  }

  @Override
  public void debug(Throwable t) {
    // Builds the message from the throwable with the inherited helper, then goes through the
    // two-argument overload so the same prefixing and console rules apply.
    debug(getMessage(t), t);
  }


  public void debug(String msg, Throwable t) {
    super.debug(LOG_AREA + getLogPrefix() + msg, t);
    if (isConsoleSet() && canLogDebugToConsole()) {
      // The console gets only the exception's message after a colon, not the stack trace. For
      // example, msg "load" with exception message "missing" becomes "load:missing".
      consoleLogger.debug(msg + ":" + t.getMessage());
    }
  }

  public void debug(String msg, Object... args) {
    super.debug(LOG_AREA + getLogPrefix() + msg, args);
    if (isConsoleSet() && canLogDebugToConsole()) {
      // The console text is formatted here with the arguments filled in, while the parent log
      // receives the raw pattern and the arguments.
      consoleLogger.debug(format(msg, args));
    }
  }

  public void info(String msg, Object... args) {
    super.info(LOG_AREA + getLogPrefix() + msg, args);
    if (isConsoleSet()) {
      consoleLogger.info(format(msg, args));
    }
  }

  public void info(String msg, Throwable t) {
    super.info(LOG_AREA + getLogPrefix() + msg, t);
    if (isConsoleSet()) {
      consoleLogger.info(format(msg, t));
    }
  }

  public void warn(String msg, Object... args) {
    super.warn(LOG_AREA + getLogPrefix() + msg, args);
    if (isConsoleSet()) {
      consoleLogger.warn(format(msg, args));
    }
  }

  @Override
  public void warn(Throwable t) {
    warn(getMessage(t), t);
  }

  public void warn(String msg, Throwable t) {
    super.warn(LOG_AREA + getLogPrefix() + msg, t);
    if (isConsoleSet()) {
      if (canLogDebugToConsole()) {
        // When debug is allowed, the throwable goes to the console. Otherwise only the message
        // text is sent, without the exception.
        consoleLogger.warn(msg, t);
      } else {
        consoleLogger.warn(msg);
      }
    }
  }

  @Override
  public void error(String msg, Object... args) {
    super.error(LOG_AREA + getLogPrefix() + msg, args);
    if (isConsoleSet()) {
      consoleLogger.error(format(msg, args));
    }
  }

  public void error(String msg, Throwable t) {
    super.error(LOG_AREA + getLogPrefix() + msg, t);
    if (isConsoleSet()) {
      if (canLogDebugToConsole()) {
        consoleLogger.error(msg, t);
      } else {
        consoleLogger.error(msg);
      }
    }
  }

  @Override
  public void error(Throwable t) {
    error(getMessage(t), t);
  }

  private static boolean isConsoleSet() {
    return consoleLogger != null;
  }

  public synchronized static void setConsole(IdeConsoleLogger loggerImpl) {
    // This replaces the sink for every instance at once, and passing null turns console forwarding
    // off.
    consoleLogger = loggerImpl;
  }

  /**
   * @param prefix the value that will be put before the message
   */
  public static void setLogPrefix(String prefix) {
    LOG_PREFIX.set(prefix);
  }

  private static String getLogPrefix() {
    return LOG_PREFIX.get();
  }

  public interface IdeConsoleLogger {

    void error(String text, Throwable t);

    void error(String text);

    void warn(String text, Throwable t);

    void warn(String text);

    void info(String text);

    void debug(String text);

    boolean canLogDebug();

    void openConsole();
  }

  private static String format(String msg, Object... args) {
    // With no arguments the message is returned unchanged, so any brace pairs in it stay literal.
    // With arguments, format("{} loaded", "x") gives "x loaded".
    if (args.length == 0) {
      return msg;
    }
    FormattingTuple ft = MessageFormatter.arrayFormat(msg, args);
    return ft.getMessage();
  }
}
