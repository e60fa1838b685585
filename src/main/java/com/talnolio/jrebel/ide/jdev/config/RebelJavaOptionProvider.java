/*
 * Supplies extra JVM arguments to processes launched from the IDE while the global JRebel toggle
 * is on. getJavaOptions filters by starter type. getJRebelJavaArgs builds the agent arguments with
 * LaunchingArgs for the target JVM. That JVM is taken first from the WebLogic domain's Java home
 * and otherwise from the run's JDK definition. The agent comes from a provider that falls back to
 * the bundled jar when the configured external agent is invalid.
 */
package com.talnolio.jrebel.ide.jdev.config;

import com.talnolio.jrebel.ide.jdev.config.util.ConfigurationUtil;
import com.talnolio.jrebel.ide.jdev.config.util.InvalidExternalAgentException;
import com.talnolio.jrebel.ide.jdev.config.util.JRebelJdkUtil;
import com.talnolio.jrebel.ide.jdev.preferences.RebelIdePreferences;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oracle.ide.runner.Starter;
import oracle.jdeveloper.library.JDK;
import oracle.jdeveloper.runner.JRunProcess;
import oracle.jdeveloper.runner.JStarter;
import oracle.jdeveloper.runner.JavaOptionProvider;
import oracle.jdeveloper.server.lifecycle.ide.WlsAdmin;
import oracle.jdeveloper.server.lifecycle.ide.WlsStarter;
import oracle.jdeveloper.server.lifecycle.ide.WlsStarterImpl;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle;
import org.zeroturnaround.bundled.org.apache.commons.lang3.reflect.FieldUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.server.weblogic.WLSVariables;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.args.LaunchingArgs;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Provides started Java and WebLogic processes with JRebel parameters.
 */
public class RebelJavaOptionProvider extends JavaOptionProvider {

  private static final Log log = Log.getInstance(RebelJavaOptionProvider.class);
  private final static JRebelConsole consoleLog = JRebelConsole.getInstance();

  private static final String JVM_ARG_ENABLE_DEBUGGER = "-Drebel.debugger_integration=true";

  @Override
  public String[] getJavaOptions(JRunProcess jRunProcess) {
    // WebLogic starters get arguments only when canStart() is true and canTerminate() is false. A
    // JStarter always reaches the argument builder. Every other starter gets an empty array.
    if (jRunProcess.getStarter() instanceof WlsStarter) {
      if (jRunProcess.canStart() && !jRunProcess.canTerminate()) {
        return getJRebelJavaArgs(jRunProcess);
      }
    }
    else if (jRunProcess.getStarter() instanceof JStarter) {
      return getJRebelJavaArgs(jRunProcess);
    }
    return new String[0];
  }

  /**
   * @return JRebel java args, or an empty array when JRebel is disabled or the args can't be built.
   */
  private String[] getJRebelJavaArgs(final JRunProcess jRunProcess) {
    if (!isJRebelEnabled()) {
      consoleLog.debug("JRebel disabled.");
      return new String[0];
    }
    consoleLog.debug("JRebel enabled.");
    // Resolving the VM happens outside the try below, so an exception here propagates to the
    // caller instead of yielding an empty array.
    final JavaVM vm = getJavaVm(jRunProcess);
    log.debug("Starting up process in vm {}", vm.getDetailedVersion());
    List<String> result = new ArrayList<String>();

    try {
      LaunchingArgs launchingArgs = getLaunchingArgs();
      // Installation arguments depend on the detected VM, which is why the VM is resolved first.
      ArgChanges changes = launchingArgs.getInstallationArgs(vm, ProgressMonitor.NONE);

      // Environment arguments are merged in, and only the merged additions are turned into strings
      // below.
      changes.merge(launchingArgs.getEnvironmentArgs());

      for (IArgument argument : changes.additions) {
        result.add(argument.asString(ArgFormatter.ID));
      }
    }
    catch (Exception e) {
      log.error("Failed to add JRebel agent to startup arguments", e);
      return new String[0];
    }
    // The debugger flag is added last, and only when the agent arguments were built; a failure has
    // already returned an empty array.
    if (ConfigurationUtil.getRebelIdePreferences().isEnableDebuggerSupport()) {
      // enable jrebel debugger integration
      result.add(JVM_ARG_ENABLE_DEBUGGER);
      consoleLog.debug("Debugger integration is enabled");
    }
    return result.toArray(new String[result.size()]);
  }


  private JavaVM getJavaVm(final JRunProcess jRunProcess) {
    // A WebLogic Java home takes precedence. A null result means there is no WebLogic admin or no
    // resolvable home, and the run's JDK executable is used instead.
    JavaVM vm = getWlsJava(jRunProcess);
    if (vm != null) {
      return vm;
    }

    JDK jdk = jRunProcess.getJdkDefinition();
    final String pathToJava = jdk.getJavaExecutable().getPath();
    log.debug("Using java: {}", pathToJava);
    return JRebelJdkUtil.getJavaExeJVM(pathToJava);
  }

  private JavaVM getWlsJava(final JRunProcess jRunProcess) {
    try {
      final WlsAdmin admin = getWlsAdmin(jRunProcess);
      if (admin == null) {
        return null;
      }
      log.debug("WLS admin: {}", ReflectionToStringBuilder.toString(admin, ToStringStyle.SHORT_PREFIX_STYLE));

      File tmpDir = JRebelClientAdapter.getInstance().getClientSettings().getIdeTempFolder();
      // A null server URL is wrapped with Maybe.nullable, while the domain home is passed
      // directly. getOrElse turns a missing Java home into null.
      String jvmPath = new WLSVariables(
              Maybe.nullable(toFile(admin.getServerURL())),
              toFile(admin.getDomainHomeURL()),
              tmpDir)
              .getJavaHome().getOrElse((String)null);

      if (jvmPath == null) {
        return null;
      }

      return JRebelJdkUtil.getJavaHomeJVM(jvmPath);
    }
    catch (Exception e) {
      log.warn("Unable to read WLS settings from '{}'", jRunProcess.getStarter(), e);
      return null;
    }
  }

  private WlsAdmin getWlsAdmin(final JRunProcess jRunProcess) throws IllegalAccessException {
    final Starter starter = jRunProcess.getStarter();
    if (!(starter instanceof WlsStarter)) {
      return null;
    }

    // The WlsAdmin is reached through the starter's non-public "delegate" field, read with forced
    // access. A missing field or a value of another type throws, and getWlsJava catches it.
    WlsStarterImpl impl = (WlsStarterImpl) FieldUtils.readField(starter, "delegate", true);

    return ((WlsStarterImpl) impl).getWlsAdmin();
  }

  /**
   * A null URL maps to null. A URL that is not a valid URI becomes IllegalStateException, and a
   * non-file URI makes the File constructor throw IllegalArgumentException.
   */
  private static File toFile(URL url) {
    if (url == null) return null;

    try {
      return new File(url.toURI());
    }
    catch (URISyntaxException e) {
      throw new IllegalStateException("Bad url: " + url, e);
    }
  }

  private LaunchingArgs getLaunchingArgs() {
    // The agent is selected each time the provider's get() is called, not when the LaunchingArgs
    // instance is built.
    LaunchingArgs.JRebelProvider provider = new LaunchingArgs.JRebelProvider() {
      public JRebel get() {
        return getAgent();
      }
    };
    return new LaunchingArgs(provider);
  }

  private JRebel getAgent() {
    JRebel selectedAgent;

    final RebelIdePreferences rebelProperties = ConfigurationUtil.getRebelIdePreferences();

    try {
      // An invalid external agent does not stop the launch; the bundled jar from
      // getGriffinJRebelJar is used instead.
      selectedAgent = ConfigurationUtil.getConfiguredJRebel(rebelProperties);
    }
    catch (InvalidExternalAgentException e) {
      log.error("Could not use external agent", e);
      selectedAgent = ConfigurationUtil.getGriffinJRebelJar();
    }
    return selectedAgent;
  }

  private boolean isJRebelEnabled() {
    return EnableDisableJRebelController.isJrebelEnabled();
  }
}
