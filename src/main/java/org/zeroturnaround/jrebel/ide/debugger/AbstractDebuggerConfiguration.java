package org.zeroturnaround.jrebel.ide.debugger;

import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.FileLoggerFactory;
import com.talnolio.jdi.util.log.LoggerFactory;

import java.io.File;

/**
 * The debugger configuration of an IDE plug-in: the IDE names itself and says whether the debugger is logged, into
 * jrebel-debugger.log in the JRebel folder of the user's home.
 */
public abstract class AbstractDebuggerConfiguration extends Configuration {

  public enum Ide {
    JDEVELOPER
  }

  protected AbstractDebuggerConfiguration() {
    if (isIdeDebuggerLoggingEnabled()) {
      LoggerFactory.setInstance(new FileLoggerFactory(new File(System.getProperty("user.home"), ".jrebel/jrebel-debugger.log")));
    }
  }

  @Override
  public abstract String ideIdentification();

  @Override
  public int getIDEType() {
    return getIde().ordinal();
  }

  protected abstract boolean isIdeDebuggerLoggingEnabled();

  protected abstract Ide getIde();
}
