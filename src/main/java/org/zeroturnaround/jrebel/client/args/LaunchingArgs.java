package org.zeroturnaround.jrebel.client.args;

import java.io.File;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.jvm.JVMUtil;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * The JVM arguments that start a process with JRebel.
 */
public class LaunchingArgs {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LaunchingArgs.class);

  public interface JRebelProvider {
    JRebel get();
  }

  private final JRebelProvider jrebelProvider;

  public LaunchingArgs(JRebelProvider jrebelProvider) {
    this.jrebelProvider = jrebelProvider;
  }

  /**
   * @return the arguments that load the JRebel agent into the given JVM: the native agent where there is one
   * for the JVM's OS and architecture, else the jrebel.jar as java agent, with a bootstrap where it needs one.
   */
  public ArgChanges getInstallationArgs(JavaVM vm, ProgressMonitor monitor) throws Exception {
    JRebel jrebel = jrebelProvider.get();
    if (!jrebel.supports(vm)) {
      throw JRebelClientAdapter.getInstance().newException(
          "JRebel " + jrebel.getVersionString() + " does not support " + vm.getDetailedVersion());
    }
    ArgChanges changes = new ArgChanges();
    String osArch = vm.getVersionProperties().get(JVMUtil.OS_ARCH);
    Maybe<File> nativeAgent = jrebel.useNativeAgent() && jrebel.hasNativeAgentFor(osArch)
        ? jrebel.getNativeAgent().agentLibForCurrentOS(osArch) : Maybe.<File>none();
    if (nativeAgent.isDefined()) {
      changes.add(RebelArgs.nativeAgent(nativeAgent.get()));
    }
    else {
      if (jrebel.needsBootstrapWith(vm)) {
        changes.add(jrebel.getBootstrapJarFile(vm, monitor).getArguments());
      }
      changes.add(RebelArgs.agent(jrebel.getJarFile()));
    }
    log.debug("JRebel installation arguments for {}: {}", vm.getDetailedVersion(), changes.additions);
    return changes;
  }

  /**
   * @return the arguments that tell the agent which IDE started the process
   */
  public ArgChanges getEnvironmentArgs() {
    ArgChanges changes = new ArgChanges();
    String ide = JRebelClientAdapter.getInstance().getClientSettings().getIdeName();
    if (ide != null) {
      changes.add(Arg.property("rebel.env.ide", ide));
    }
    return changes;
  }
}
