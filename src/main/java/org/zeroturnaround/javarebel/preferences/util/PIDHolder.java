/*
 * Works out the current process id once, when the class loads, and exposes it as the ID string. It
 * first tries IBM's attach IPC class by reflection. If that fails, it uses the text before '@' in
 * the runtime MXBean name.
 */
package org.zeroturnaround.javarebel.preferences.util;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import org.slf4j.LoggerFactory;

public class PIDHolder {

  public static final String ID = getPid();

  private static String getPid() {
    try {
      // IBM JVMs expose the process id through their attach IPC class
      Class vm = getIbmIPCClass();
      Method m = vm.getDeclaredMethod("getProcessId");
      m.setAccessible(true);
      return m.invoke(null).toString();
    } catch (Exception e) {
      // A missing IBM class is the expected case on other JVMs, so it is not logged. Any other
      // reflection failure is logged before the fallback runs.
      if (!(e instanceof ClassNotFoundException))
        LoggerFactory.getLogger(PIDHolder.class).error("Unexpected exception", e);
      String s = ManagementFactory.getRuntimeMXBean().getName();
      // If the name has no '@', the whole name is returned unchanged.
      int i = s.indexOf('@');
      if (i != -1) {
        s = s.substring(0, i);
      }
      return s;
    }
  }

  private static Class getIbmIPCClass() throws ClassNotFoundException {
    try {
      return Class.forName("com.ibm.tools.attach.target.IPC");
    } catch (ClassNotFoundException e) {
      return Class.forName("com.ibm.tools.attach.javaSE.IPC");
    }
  }

}
