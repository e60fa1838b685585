package org.zeroturnaround.jrebel.client;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.args.store.IArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.args.RebelArgs;
import org.zeroturnaround.jrebel.client.bootstrap.JRebelBootstrap;
import org.zeroturnaround.jrebel.client.bootstrap.JRebelBootstrapUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class JRebel {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebel.class);
  
  protected static final String BOOTSTRAP_CACHE_DIR = "bootcache";
  
  protected final JRebelJar jrebelJar;
  
  public JRebel(@Nullable File jarFile) { 
    this.jrebelJar = new JRebelJar(jarFile);
  }

  /**
   * @return JRebel jar as {@link File}
   */
  public File getJarFile() {
    return jrebelJar.getFile();
  }
  
  public boolean isEmbedded() {
    return false;
  }
  
  /**
   * Check if there is a native library for the provided OS architecture in the lib folder.
   */
  public boolean hasNativeAgentFor(String osArch) {
    File libFolder = getNativeAgentFolder();
    boolean hasLibFolder = libFolder.exists();
    boolean hasDLLForOS = false;
    if (hasLibFolder) {
      hasDLLForOS = new JRebelNativeAgent(libFolder).agentLibForCurrentOS(osArch).isDefined();
    }
    log.debug("check DLL for OS with hasNativeAgentFor("+osArch+"): hasLibFolder["+libFolder.getAbsolutePath()+"]="+hasLibFolder+", hasDLLForOS="+hasDLLForOS);
    return hasDLLForOS;
  }
  
  /**
   * @return JRebel native agent
   */
  public JRebelNativeAgent getNativeAgent() {
    return new JRebelNativeAgent(getNativeAgentFolder());
  }
  
  private File getNativeAgentFolder() {
    File libFolder = jrebelJar.getFile().getParentFile();
    if (!("lib".equals(libFolder.getName()))) {
      libFolder = new File(libFolder, "lib");
    }
    return libFolder;
  }
  
  /**
   * @return whether this rebel agent supports the specified jvm
   */
  public boolean supports(JavaVM vm) {
    return vm.isJava6OrLater();
  }
  
  /**
   * @return whether this rebel agent needs bootstrapping in the specified jvm
   */
  public boolean needsBootstrapWith(JavaVM vm) {
    return !useNativeAgent();
  }

  /**
   * @return default cache directory for bootstrap jars
   */
  public File getBootstrapCacheDir() {
    return new File(JRebelConfiguration.getUserHomeDir(), BOOTSTRAP_CACHE_DIR);
  }
  
  public JRebelBootstrap getBootstrapJarFile(@NotNull JavaVM jvm, @NotNull ProgressMonitor monitor) throws Exception {
    return JRebelBootstrapUtil.getBootstrapPath(this, jvm, monitor);
  }

  /**
   * @return instance of Version class of current JRebel version
   */
  @NotNull
  public Version getVersion() {
    return jrebelJar.getVersion();
  }
  
  /**
   * @return JRebel Implementation title and version string
   */
  public String getImplementationVersion() {
    return jrebelJar.getImplementationTitle() + "-" + jrebelJar.getImplementationVersionString();
  }

  /**
   * @return JRebel version string
   */
  public String getVersionString() {
    return jrebelJar.getVersionString();
  }

  /**
   * @return full version string with version and implementation version
   */
  public String getFullVersionString() {
    return jrebelJar.getFullVersionString();
  }
  
  /**
   * @return whether JRebel is enabled in the specified argument store or not
   */
  public boolean isEnabledIn(IArgStore argStore) {
    File dummyFile = new File(".");
    return ((argStore.contains(RebelArgs.agent(dummyFile))
        || argStore.contains(RebelArgs.bootClasspath())
        || argStore.contains(RebelArgs.nativeAgent(dummyFile))));
  }
  
  /**
   * @return true if this agent supports the current operating system via the native library.
   */
  public boolean useNativeAgent() {
	log.debug("os.name is " + System.getProperty("os.name"));
    return EnvironmentUtil.isLinux() || EnvironmentUtil.isMac() || EnvironmentUtil.isWindows(); 
  }
  
  public JRebelJar getJRebelJar() {
    return jrebelJar;
  }  

  @Override
  public String toString() {
    return "JRebel{" +
        "jrebelJar=" + jrebelJar.getHumanReadableVersionInfo() +
        '}';
  }
  
}
