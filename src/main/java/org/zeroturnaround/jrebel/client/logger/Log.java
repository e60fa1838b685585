/*
 * Wraps SLF4J logging over a private Logback context, gates its log calls on one static level, and
 * buffers output until setup is done. Before init or standaloneInit runs, getInstance hands out
 * instances backed by BufferingLogger, whose context records events in memory; afterwards it
 * returns instances bound to the real context. The first permitted log call on a buffered instance
 * after setup replays the recorded events into the real root appenders and rebinds that instance.
 * init builds a rolling file appender and an optional console appender from RebelConf properties,
 * while standaloneInit writes to one given file.
 */
package org.zeroturnaround.jrebel.client.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.helpers.NOPAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.util.FileSize;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class Log extends MarkerIgnoringBase {

  private static final long serialVersionUID = 1L;

  /**
   * The numeric value orders levels for canLog: a call passes when the current level's value is at
   * least the call's. With WARN (3), error (2) and warn pass while info (4) is dropped; OFF (0)
   * blocks every call.
   */
  public enum LogLevel {
    OFF(0, Level.OFF),
    ERROR(2, Level.ERROR),
    WARN(3, Level.WARN),
    INFO(4, Level.INFO),
    DEBUG(5, Level.DEBUG),
    TRACE(6, Level.TRACE);

    public final int value;
    private final Level logbackLevel;

    LogLevel(final int v, Level logbackLevel) {
      this.value = v;
      this.logbackLevel = logbackLevel;
    }
  }

  /**
   * Each product supplies the default log file prefix, used when rebel.ide.log.file_prefix is
   * unset, and the name of its own level property, read only when rebel.ide.log is absent.
   */
  public enum Product {
    ECLIPSE("jrebel-eclipse", "rebel.ide.eclipse.log"), 
    INTELLIJ("jrebel-intellij", "rebel.ide.intellij.log"), 
    NETBEANS("jrebel-netbeans", "rebel.ide.netbeans.log"),
    JDEVELOPER("jrebel-jdeveloper", "rebel.ide.jdeveloper.log");

    private final String logName;
    private final String logLevelProperty;

    Product(final @NotNull String logFileName, final @NotNull String logLevelProperty) {
      this.logName = logFileName;
      this.logLevelProperty = logLevelProperty;
    }

    public @NotNull String getLogNameStart() {
      return logName;
    }

    String getLogLevelProperty() {
      return logLevelProperty;
    }
  }

  /**
   * Shared empty argument array that lets the single-message overloads reach the varargs variant
   * without allocating.
   */
  private static final Object[] EMPTY = new Object[0];

  // config
  private static final LoggerContext loggerContext = new LoggerContext();

  // log settings
  private static final String PROPERTY_LOG_LEVEL = "rebel.ide.log";
  private static final String PROPERTY_LOG_FILE_PREFIX = "rebel.ide.log.file_prefix";

  /**
   * Process-wide level read by every instance's canLog; it stays INFO until
   * readLogLevelFromProperties or setLogLevel changes it.
   */
  private static LogLevel logLevel = LogLevel.INFO;
  /**
   * File name without directory of the rolling log, set by configureRollingAppender, reset when
   * that setup fails, and not set by standaloneInit.
   */
  private static String ideLogFileName;

  /**
   * Points into BufferingLogger's context for instances made before setup, and is swapped to the
   * real context by clearBufferIfPossible.
   */
  private Logger logger;

  /**
   * Decides which context getInstance binds to and whether buffered events may be flushed.
   */
  private static boolean initialized = false;
  private boolean isUsingBufferedLogger = false;

  /**
   * Idempotent under the class lock. The level is read after the appenders exist but before
   * initialized is set, so the messages it logs still go into the buffer and are replayed later.
   */
  public static synchronized void init(Product product) {
    if (initialized) return;

    loggerContext.setName("jr-ide");

    final ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger("root");
    // level is overridden by -rebel.ide.log
    rootLogger.setLevel(Level.INFO);
    // Removes any appenders already on the root so the ones added below are its only outputs.
    Iterator<Appender<ILoggingEvent>> appenders = rootLogger.iteratorForAppenders();
    while (appenders.hasNext()) {
      appenders.remove();
    }

    // The file appender is on unless rebel.ide.log.file is false; the console appender is off
    // unless rebel.ide.log.sysout is true.
    if (RebelConf.getBooleanOrDefault("rebel.ide.log.file", true)) {
      configureRollingAppender(product, rootLogger);
    }

    if (RebelConf.getBooleanOrDefault("rebel.ide.log.sysout", false)) {
      configureSysoutAppender(rootLogger);
    }

    readLogLevelFromProperties(product);
    // Set only after the level is read so the level messages above stay buffered.
    initialized = true;

    ThreadLog.getInstance().start();
  }

  /**
   * Writes prefix.log in the user home directory and rolls at 20 MB into prefix.1.log through
   * prefix.3.log. For INTELLIJ with no prefix property the file is jrebel-intellij.log, with
   * backups jrebel-intellij.1.log to jrebel-intellij.3.log.
   */
  private static void configureRollingAppender(Product product, final ch.qos.logback.classic.Logger rootLogger) {
    try {
      final PatternLayoutEncoder encoder = createEncoder(loggerContext);

      String logFilePrefixFromArgs = RebelConf.getProperty(PROPERTY_LOG_FILE_PREFIX);
      String logFilePrefix = logFilePrefixFromArgs == null ? product.logName : logFilePrefixFromArgs;
      ideLogFileName = logFilePrefix + ".log";

      final String logFilePath = new File(JRebelConfiguration.getUserHomeDir(), ideLogFileName).getAbsolutePath();
      final String backupLogFilePath = new File(JRebelConfiguration.getUserHomeDir(), logFilePrefix + ".%i.log").getAbsolutePath();

      RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
      appender.setContext(loggerContext);
      appender.setFile(logFilePath);
      appender.setEncoder(encoder);
      // Denies events whose logger name starts with either bundled HTTP wire or header prefix;
      // NEUTRAL lets every other event through.
      appender.addFilter(new Filter<ILoggingEvent>() {
        @Override
        public FilterReply decide(ILoggingEvent event) {
          String loggerName = event.getLoggerName();
          if(loggerName.startsWith("org.zeroturnaround.bundled.org.apache.http.wire") || loggerName.startsWith("org.zeroturnaround.bundled.org.apache.http.headers")) {
            return FilterReply.DENY;
          } else {
            return FilterReply.NEUTRAL;
          }
        }
      });

      SizeBasedTriggeringPolicy<ILoggingEvent> policy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
      policy.setMaxFileSize(new FileSize(20 * 1024 * 1024)); // 20 MB
      policy.start();
      appender.setTriggeringPolicy(policy);

      // Both policies are configured, linked to the appender and started before appender.start,
      // which is where the file appender opens its file.
      FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
      rollingPolicy.setMinIndex(1);
      rollingPolicy.setMaxIndex(3);
      rollingPolicy.setFileNamePattern(backupLogFilePath);
      rollingPolicy.setContext(loggerContext);
      appender.setRollingPolicy(rollingPolicy);
      rollingPolicy.setParent(appender);
      rollingPolicy.start();

      appender.start();

      rootLogger.addAppender(appender);
    } catch (Throwable e) {
      // We ignore all errors - failing to init logging should not affect normal operation.
      NOPAppender<ILoggingEvent> appender = new NOPAppender<ILoggingEvent>();
      // The no-op appender keeps the root with an appender when file setup throws, and the file
      // name is reset so getIdeLogFileName reflects that no file was set up.
      appender.start();
      rootLogger.addAppender(appender);
      ideLogFileName = "";
    }
  }

  /**
   * Uses a shorter pattern than the file encoder; any failure is swallowed and leaves the root
   * without a console appender.
   */
  private static void configureSysoutAppender(final ch.qos.logback.classic.Logger rootLogger) {
    try {
      final PatternLayoutEncoder devConsolePattern = new PatternLayoutEncoder();
      devConsolePattern.setPattern("%date %level [%.-40t] %logger{10} --- %msg%n");
      devConsolePattern.setContext(loggerContext);
      devConsolePattern.start();
      final ConsoleAppender<ILoggingEvent> devConsole = new ConsoleAppender<ILoggingEvent>();
      devConsole.setContext(loggerContext);
      devConsole.setEncoder(devConsolePattern);
      devConsole.start();
      rootLogger.addAppender(devConsole);
    } catch (Throwable e) {

    }
  }

  /**
   * The encoder is started here, before any appender receives it.
   */
  protected static PatternLayoutEncoder createEncoder(LoggerContext loggerContext) {
    final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%.-40t] %logger{35} - %msg%n");
    encoder.setContext(loggerContext);
    encoder.start();
    return encoder;
  }

  /**
   * rebel.ide.log takes precedence over the product's own property. The value passes through
   * replaceCoreLevels and is matched case-insensitively against LogLevel names, so "debug" gives
   * DEBUG and "true" gives INFO; an unknown value such as "verbose" logs an error and keeps the
   * current level. setLogLevel runs either way, so the root Logback level matches logLevel when
   * this returns.
   */
  private static void readLogLevelFromProperties(Product product) {
    // Enable log level properties switch for JRebel IDE
    String logLevelFromProperties = RebelConf.getProperty(PROPERTY_LOG_LEVEL);

    if(logLevelFromProperties == null){
      // If no common log level set to properties check if we have product specific one
      logLevelFromProperties = RebelConf.getProperty(product.logLevelProperty);
    }

    if (logLevelFromProperties != null) {
      final String level = replaceCoreLevels(logLevelFromProperties);
      try {
        logLevel = LogLevel.valueOf(level.toUpperCase());
      } catch (IllegalArgumentException exception) {
        getInstance(Log.class).error("Invalid logLevel {}", logLevelFromProperties);
      }
    }
    setLogLevel(logLevel);
    getInstance(Log.class).info("Using log level {}", logLevel);
  }

  /**
   * Maps the boolean values "false" and "true" to the OFF and INFO levels.
   */
  private static String replaceCoreLevels(String level) {
    if (level.equalsIgnoreCase("false")) {
      return LogLevel.OFF.name();
    }
    if (level.equalsIgnoreCase("true")) {
      return LogLevel.INFO.name();
    }
    return level;
  }

  /**
   * The binding is fixed when the instance is created: one made before setup stays on the buffer
   * until its first permitted log call after setup.
   */
  public static Log getInstance(@NotNull String name) {
    if (!initialized) {
      return new Log(BufferingLogger.getLogger(name), true);
    }
    return new Log(name);
  }

  public static Log getInstance(@NotNull Class<?> klass) {
    if (!initialized) {
      return new Log(BufferingLogger.getLogger(klass), true);
    }
    return new Log(klass);
  }

  private Log(String name) {
    this.logger = loggerContext.getLogger(name);
  }

  Log(Class<?> klass) {
    this(klass.getName());
  }

  protected Log(Logger logger, boolean isUsingBufferedLogger) {
    this.isUsingBufferedLogger = isUsingBufferedLogger;
    this.logger = logger;
  }

  @Override
  public void trace(String msg) {
    trace(msg, EMPTY);
  }

  @Override
  public void trace(String format, Object arg) {
    trace(format, new Object[] { arg });
  }

  @Override
  public void trace(String format, Object arg1, Object arg2) {
    trace(format, new Object[] { arg1, arg2 });
  }

  /**
   * The shorter trace overloads funnel into this varargs form, so a subclass overriding it catches
   * them too. The level check comes first, so a suppressed message never triggers a buffer flush.
   */
  @Override
  public void trace(String msg, Object... args) {
    if (isTraceEnabled()) {
      clearBufferIfPossible();
      logger.trace(msg, args);
    }
  }

  @Override
  public void trace(String msg, Throwable t) {
    if (isTraceEnabled()) {
      clearBufferIfPossible();
      logger.trace(msg, t);
    }
  }

  // Logs the exception trace with a generic exception message
  public void debug(Throwable t) {
    // The message comes from getMessage, and the throwable is passed on to the Throwable variant.
    debug(getMessage(t), t);
  }

  @Override
  public void debug(String msg) {
    debug(msg, EMPTY);
  }

  @Override
  public void debug(String format, Object arg) {
    debug(format, new Object[] { arg });
  }

  @Override
  public void debug(String format, Object arg1, Object arg2) {
    debug(format, new Object[] { arg1, arg2 });
  }

  @Override
  public void debug(String msg, Throwable t) {
    if (isDebugEnabled()) {
      clearBufferIfPossible();
      logger.debug(msg, t);
    }
  }

  @Override
  public void debug(String msg, Object... args) {
    if (isDebugEnabled()) {
      clearBufferIfPossible();
      logger.debug(msg, args);
    }
  }

  @Override
  public void info(String msg) {
    info(msg, EMPTY);
  }

  @Override
  public void info(String format, Object arg) {
    info(format, new Object[] { arg });
  }

  @Override
  public void info(String format, Object arg1, Object arg2) {
    info(format, new Object[] { arg1, arg2 });
  }

  @Override
  public void info(String msg, Throwable t) {
    if (isInfoEnabled()) {
      clearBufferIfPossible();
      logger.info(msg, t);
    }
  }

  @Override
  public void info(String msg, Object... args) {
    if (isInfoEnabled()) {
      clearBufferIfPossible();
      logger.info(msg, args);
    }
  }

  @Override
  public void warn(String msg) {
    warn(msg, EMPTY);
  }

  @Override
  public void warn(String format, Object arg) {
    warn(format, new Object[] { arg });
  }

  @Override
  public void warn(String format, Object arg1, Object arg2) {
    warn(format, new Object[] { arg1, arg2 });
  }

  @Override
  public void warn(String msg, Object... args) {
    if (isWarnEnabled()) {
      clearBufferIfPossible();
      logger.warn(msg, args);
    }
  }

  public void warn(Throwable t) {
    warn(getMessage(t), t);
  }

  @Override
  public void warn(String msg, Throwable t) {
    if (isWarnEnabled()) {
      clearBufferIfPossible();
      logger.warn(msg, t);
    }
  }

  @Override
  public void error(String msg) {
    error(msg, EMPTY);
  }

  @Override
  public void error(String format, Object arg) {
    error(format, new Object[] { arg });
  }

  @Override
  public void error(String format, Object arg1, Object arg2) {
    error(format, new Object[] { arg1, arg2 });
  }

  @Override
  public void error(String msg, Object... args) {
    if (isErrorEnabled()) {
      clearBufferIfPossible();
      logger.error(msg, args);
    }
  }

  @Override
  public void error(String msg, Throwable t) {
    if (isErrorEnabled()) {
      clearBufferIfPossible();
      logger.error(msg, t);
    }
  }

  public void error(Throwable t) {
    error(getMessage(t), t);
  }

  @Override
  public boolean isErrorEnabled() {
    return canLog(LogLevel.ERROR);
  }

  @Override
  public boolean isWarnEnabled() {
    return canLog(LogLevel.WARN);
  }

  @Override
  public boolean isTraceEnabled() {
    return canLog(LogLevel.TRACE);
  }

  @Override
  public boolean isDebugEnabled() {
    return canLog(LogLevel.DEBUG);
  }

  @Override
  public boolean isInfoEnabled() {
    return canLog(LogLevel.INFO);
  }

  /**
   * For an exception with no message this gives "Got exception: null".
   */
  protected static String getMessage(Throwable t) {
    return "Got exception: " + t.getMessage();
  }

  /**
   * Updates both the wrapper's gate and the root Logback level; named loggers with explicit levels
   * keep theirs. The confirmation uses the raw logger field, bypassing canLog and the buffer
   * flush, so before setup it lands in the buffer.
   */
  public static synchronized void setLogLevel(LogLevel logLevel) {
    Log.logLevel = logLevel;
    // NOTE Only the root level is set here
    loggerContext.getLogger("root").setLevel(logLevel.logbackLevel);
    getInstance(Log.class).logger.info("Log level is now {}", logLevel);
  }

  public LogLevel getLogLevel() {
    return logLevel;
  }

  private boolean canLog(LogLevel level) {
    return getLogLevel().value >= level.value;
  }

  /**
   * Log itself implements the SLF4J Logger interface through MarkerIgnoringBase, so the wrapper is
   * returned.
   */
  public Logger getSlf4jLogger() {
    return this;
  }

  /**
   * Acts once per buffered instance, and only after setup. Popping empties the shared buffer, so
   * each event is replayed once, by whichever buffered instance logs first; instances created
   * after setup never drain it. Events go straight to the real root's appenders, skipping Logback
   * level checks but still passing appender filters, and the delegate is then rebound by name to
   * the real context.
   */
  private synchronized void clearBufferIfPossible() {
    if (isUsingBufferedLogger && initialized) {
      List<ILoggingEvent> bufferedLogMessages = BufferingLogger.popBufferedLogMessages();
      if (!bufferedLogMessages.isEmpty()) {
        for (ILoggingEvent event : bufferedLogMessages) {
          loggerContext.getLogger("root").callAppenders(event);
        }
      }
      this.logger = loggerContext.getLogger(logger.getName());
      isUsingBufferedLogger = false;
    }
  }

  /**
   * Marks initialized first, so the getInstance call inside setLogLevel already binds to the real
   * context. Unlike init it keeps existing root appenders, writes one non-rolling file without the
   * HTTP filter, reads no level properties, leaves ideLogFileName unset and does not start
   * ThreadLog.
   */
  public static void standaloneInit(final File logFile, LogLevel logLevel) {
    if (initialized) return;
    initialized = true;

    final ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger("root");

    setLogLevel(logLevel);

    if (RebelConf.getBooleanOrDefault("rebel.ide.log.sysout", false)) {
      configureSysoutAppender(rootLogger);
    }

    try {
      final PatternLayoutEncoder encoder = createEncoder(loggerContext);

      FileAppender<ILoggingEvent> appender = new FileAppender<ILoggingEvent>();
      appender.setContext(loggerContext);
      appender.setFile(logFile.getAbsolutePath());
      appender.setEncoder(encoder);
      appender.start();
      rootLogger.addAppender(appender);
    } catch (Throwable e) {
      // We ignore all errors - failing to init logging should not affect normal operation.
      NOPAppender<ILoggingEvent> appender = new NOPAppender<ILoggingEvent>();
      appender.start();
      rootLogger.addAppender(appender);
    }
  }

  /**
   * Leaves logger null, for subclasses such as SystemOutLogger that replace the output methods.
   */
  Log() {
  }

  /**
   * Fills {} placeholders in order: "took {} ms" with [42] becomes "took 42 ms".
   */
  protected String replaceArgs(String msg, Object[] args) {
    return MessageFormatter.arrayFormat(msg, args).getMessage();
  }

  public String getIdeLogFileName(){
    return ideLogFileName;
  }

  /**
   * Records pre-setup events in a private context whose root accepts every level, so the record
   * step drops nothing; the wrapper's canLog check still applies before an event reaches it.
   */
  private static final class BufferingLogger {

    private static final List<ILoggingEvent> bufferedLogMessages = new ArrayList<ILoggingEvent>();
    private static final LoggerContext context = new LoggerContext();

    static {
      initContext();
    }

    private static void initContext() {
      AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
        @Override
        protected synchronized void append(ILoggingEvent loggingEvent) {
          bufferedLogMessages.add(loggingEvent);
        }
      };

      ch.qos.logback.classic.Logger rootLogger = context.getLogger("root");
      rootLogger.setLevel(Level.ALL);
      appender.setContext(context);
      appender.start();
      rootLogger.addAppender(appender);
      context.start();
    }

    private static Logger getLogger(@NotNull String name) {
      return context.getLogger(name);
    }

    private static Logger getLogger(@NotNull Class<?> klass) {
      return context.getLogger(klass.getName());
    }

    /**
     * Copies and then clears under the class lock, so each event is handed out at most once.
     */
    private synchronized static List<ILoggingEvent> popBufferedLogMessages() {
      List<ILoggingEvent> result = new ArrayList<ILoggingEvent>(bufferedLogMessages);
      bufferedLogMessages.clear();
      return result;
    }
  }
}
