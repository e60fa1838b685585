package com.talnolio.jdi.exceptionfilter;

import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.Arrays;

/**
 * Reports what happens between the debugger and JRebel in the debugged JVM.
 */
public class StaticNotifier {

  public enum Event {
    ATTACHED, CANT_ATTACH
  }

  private static final Logger log = Logger.getLogger("notifier");

  public static void fireEvent(Event event, JRVirtualMachine vm, Object... args) {
    log.log(event + " " + vm.name() + (args.length == 0 ? "" : " " + Arrays.toString(args)));
    for (Object o : args) {
      if (o instanceof Throwable) {
        log.error((Throwable) o);
      }
    }
  }
}
