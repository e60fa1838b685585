/*
 * Resolves WebLogic variables for one domain. The main route writes a script that sources the
 * domain's bin/setDomainEnv script and echoes one variable. The fallback reads the server
 * directory's .product.properties. getJavaHome tries the domain script first and reads
 * WLS_JAVA_HOME from the properties only when the script gives none. Script results, including
 * empty ones, go into a static cache keyed by domain directory, extra environment and variable
 * name, so a repeated query starts no new process. A failure by IOException is not cached and is
 * retried on the next call.
 */
package org.zeroturnaround.common.server.weblogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.common.util.FileUtilsBackports;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class WLSVariables {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(WLSVariables.class);

  /**
   * Static, so all instances share one cache for the life of the class; entries are never removed.
   */
  private static final SetDomainEnvCache setDomainEvalCache = new SetDomainEnvCache();

  private final Maybe<File> serverDir;
  private final File domainDir;
  private final File tmpDir;

  public WLSVariables(@NotNull Maybe<File> serverDir, @NotNull File domainDir, @NotNull File tmpDir) {
    log.debug("WLSVariables.WLSVariables() serverDir=" + (serverDir.isDefined() ? serverDir.get() : "none") + " domainDir=" + domainDir + " tmpDir=" + tmpDir);
    this.serverDir = serverDir;
    this.domainDir = domainDir;
    this.tmpDir = tmpDir;
  }

  public Maybe<String> getJavaHome() {
    return resolveVariableFromDomainEnv("JAVA_HOME")
      .orElse(() -> resolveVariableFromProductProperties("WLS_JAVA_HOME"));
  }

  public Maybe<String> getJavaHome(String vendor) {
    log.debug("WLSVariables.getJavaHome() vendor="+vendor);
    // The vendor reaches the script as the JAVA_VENDOR environment variable. Because the
    // environment map is part of the cache key, each vendor gets its own cached result.
    return resolveVariableFromDomainEnv("JAVA_HOME", Collections.singletonMap("JAVA_VENDOR", vendor))
           .orElse(() -> resolveVariableFromProductProperties("WLS_JAVA_HOME"));
  }

  @NotNull
  public Maybe<String> resolveVariableFromProductProperties(String name) {
    // With no server directory there is no properties file to read, so the method returns none
    // without touching the disk.
    if (!serverDir.isDefined()) {
      return Maybe.none();
    }
    Properties productProps = new Properties();
    InputStream in = null;
    try {
      in = new FileInputStream(new File(serverDir.get(), ".product.properties"));
      productProps.load(in);
      String value = productProps.getProperty(name);
      log.debug("WLSVariables.resolveVariableFromProductProperties name[" + name + "] " + "value[" + value + "]");
      // A missing key gives none. A missing or unreadable file reaches the catch below and is
      // logged as an error, also giving none.
      return value != null ? Maybe.some(value) : Maybe.<String>none();
    } catch (Exception e) {
      log.error(e);
      return Maybe.none();
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  @NotNull
  public Maybe<String> resolveVariableFromDomainEnv(@NotNull String name) {
    return resolveVariableFromDomainEnv(name, Collections.<String, String>emptyMap());
  }


  @NotNull
  public Maybe<String> resolveVariableFromDomainEnv(@NotNull String name, @NotNull Map<String, String> env) {
    try {
      // Null means the key was never cached; a cached none is returned as-is, so an empty result
      // is not re-evaluated.
      Maybe<String> cachedResult = setDomainEvalCache.getCachedResult(domainDir, env, name);
      if (cachedResult != null) {
        log.debug("Using cached result {} for domain={}, env={}, property={}", cachedResult, domainDir, env, name);
        return cachedResult;
      }

      boolean windows = EnvironmentUtil.isWindows();
      String ext = windows ? ".cmd" : ".sh";
      File resolverScript = makeResolverScript(name, windows);
      SafeExec.ExecResult execResult = SafeExec.execute(env, resolverScript.getAbsolutePath(),
        new File(domainDir, "bin/setDomainEnv" + ext).getAbsolutePath());
      // The whole output is trimmed and used, not only the last line, so any extra text the script
      // prints ends up in the value; blank output becomes none.
      String output = execResult.output.trim();
      log.debug("WLSVariables.resolveVariableFromDomainEnv: {} -> '{}'", name, output);
      Maybe<String> result = !output.isEmpty() ? Maybe.some(output) : Maybe.none();
      setDomainEvalCache.cacheResult(domainDir, env, name, result);
      return result;
    } catch (IOException e) {
      log.error(e);
      return Maybe.none();
    }
  }

  private File makeResolverScript(String name, boolean windows) throws IOException {
    String ext = windows ? ".cmd" : ".sh";
    // On Unix, the sourced script's output is sent to /dev/null so only the echoed value is
    // printed. On Windows the @ prefixes stop the commands from being echoed.
    String command = windows
               ? "@call %1\n@echo %" + name + "%" : ". $1 > /dev/null 2>&1; echo $" + name;
    // The variable name is in the file name, so scripts for different variables do not overwrite
    // each other.
    File resolverScript = new File(tmpDir, "resolve_from_domainEnv_" + name + ext);
    FileUtils.writeStringToFile(resolverScript, command, Charset.defaultCharset());
    FileUtilsBackports.setExecutable(resolverScript);
    return resolverScript;
  }


  static class SetDomainEnvCache {
    private final Map<Key, Maybe<String>> setDomainEvalCache = new HashMap<>();

    @Nullable
    Maybe<String> getCachedResult(@NotNull File domainDir, @NotNull Map<String, String> env, @NotNull String propertyName) {
      Key key = new Key(domainDir, env, propertyName);
      return setDomainEvalCache.get(key);
    }

    void cacheResult(@NotNull File domainDir, @NotNull Map<String, String> env, @NotNull String propertyName, @NotNull Maybe<String> result) {
      Key key = new Key(domainDir, env, propertyName);
      setDomainEvalCache.put(key, result);
    }

    /**
     * Equality covers all three fields, and the environment map is compared by content. Two calls
     * with equal but distinct maps therefore share an entry; for example, two empty maps hit the
     * same key.
     */
    private static class Key {
      private final File domainDir;
      private final Map<String, String> env;
      private final String propertyName;

      private Key(@NotNull File domainDir, @NotNull Map<String, String> env, @NotNull String propertyName) {
        this.domainDir = domainDir;
        this.env = env;
        this.propertyName = propertyName;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (o == null || getClass() != o.getClass()) {
          return false;
        }

        Key key = (Key) o;

        if (!domainDir.equals(key.domainDir)) {
          return false;
        }
        if (!env.equals(key.env)) {
          return false;
        }
        return propertyName.equals(key.propertyName);
      }

      @Override
      public int hashCode() {
        // Combines the three field hashes with the usual multiplier 31, using the same fields as
        // equals, so equal keys hash alike.
        int result = domainDir.hashCode();
        result = 31 * result + env.hashCode();
        result = 31 * result + propertyName.hashCode();
        return result;
      }
    }
  }
}
