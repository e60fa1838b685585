package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.util.EnvironmentUtil;

public class JRebelNativeAgent {
  
  /**
   * Supported architecture list with 32-bit identities of the System property 'os.arch'
   */
  public static final List<String> SUPPORTED_WIN_AND_LINUX_ARCH_LIST_32 = Arrays.asList(
    "x86", "i386", "i486", "i586", "i686");

  /**
   * Supported architecture list with 64-bit identities of the System property 'os.arch'
   */
  public static final List<String> SUPPORTED_WIN_AND_LINUX_ARCH_LIST_64 = Arrays.asList(
    "amd64", "x86_64", "x86-64");

  /**
   * Supported architecture list in MacOS identities of the System property 'os.arch'
   */
  public static final List<String> SUPPORTED_MACOS_ARCH_LIST = Arrays.asList(
    "amd64", "x86_64", "x86-64", "aarch64", "arm64");
  
  public static final String NATIVE_AGENT_PATTERN = ".*(libjrebel|jrebel32\\.dll|jrebel64\\.dll).*";
  private final File libFolder;
  
  public JRebelNativeAgent(File libFolder) {
    this.libFolder = libFolder;
  }
  
  /**
   * @param osArch - want native agent to be found for this OS
   * @return an agent lib if there is one for the current OS
   */
  public Maybe<File> agentLibForCurrentOS(String osArch) {
    String libName = null;
    
    if (EnvironmentUtil.isLinux()) {
      if (SUPPORTED_WIN_AND_LINUX_ARCH_LIST_64.contains(osArch)) {
        libName = "libjrebel64.so";
      } else if(SUPPORTED_WIN_AND_LINUX_ARCH_LIST_32.contains(osArch)) {  
        libName = "libjrebel32.so";
      }
    } else if (EnvironmentUtil.isWindows()) {
      if (SUPPORTED_WIN_AND_LINUX_ARCH_LIST_64.contains(osArch)) {
        libName = "jrebel64.dll";
      } else if(SUPPORTED_WIN_AND_LINUX_ARCH_LIST_32.contains(osArch)) {  
        libName = "jrebel32.dll";
      }
    } else if (EnvironmentUtil.isMac() && SUPPORTED_MACOS_ARCH_LIST.contains(osArch)) {
        libName = "libjrebel64.dylib";
    }

    if (libName != null) {
      File libFile = new File(libFolder, libName);
      return libFile.isFile() ? Maybe.some(libFile) : Maybe.<File>none();
    }
    return Maybe.none();
  }

  /**
   * @return jar containing config client
   */
  public File getClientJar() {
    return new File(libFolder, "jrebel-config-client-fat.jar");
  }
  
}
