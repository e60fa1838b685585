package com.talnolio.jdi.exceptionfilter;

import com.talnolio.jdi.util.log.Logger;

import java.util.Arrays;

/**
 * Logs the exceptions the wrappers catch and passes them on unchanged to the caller.
 */
public class ExceptionFilter {

  private static final Logger log = Logger.getLogger("exception");

  public static <T> T processException(Object source, Throwable thr, Object... args) {
    logException(source, thr, args);
    return ExceptionFilter.<T, RuntimeException>rethrow(thr);
  }

  public static void logException(Object source, Throwable thr, Object... args) {
    if (log.isEnabled()) {
      log.log(name(source) + " failed" + (args.length == 0 ? "" : " for " + Arrays.toString(args)));
      log.error(thr);
    }
  }

  public static void warning(Object source, String message) {
    log.log("WARNING " + name(source) + ": " + message);
  }

  private static String name(Object source) {
    return source == null ? "null" : source.getClass().getName();
  }

  @SuppressWarnings("unchecked")
  private static <T, E extends Throwable> T rethrow(Throwable thr) throws E {
    throw (E) thr;
  }
}
