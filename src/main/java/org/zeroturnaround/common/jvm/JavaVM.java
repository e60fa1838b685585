package org.zeroturnaround.common.jvm;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a java vm. Provides a way to get to know version info about it.
 * 
 */
public interface JavaVM {

  /**
   * Returns the path to the java executable
   * 
   * @return the path.
   */
  @NotNull
  public String pathToJavaExe();

  /**
   * Is this a IBM JVM
   */
  public boolean isIBM();

  /**
   * Whether or not javarebel bootstrap must be used for this JVM
   */
  public boolean needsRebelBootstrap();

  /**
   * Last modified time for the java.exe, or 0
   */
  public long lastModified();

  /**
   * Check if java version >= 5.
   * 
   * @return {@code true} if java version >= 5
   */
  public boolean isJava5OrLater();

  /**
   * Check if java version >= 6.
   * 
   * @return {@code true} if java version >= 6
   */
  public boolean isJava6OrLater();

  /**
   * Check if java version >= 9.
   * 
   * @return {@code true} if java version >= 9
   */
  public boolean isJava9OrLater();

  /**
   * Check if java version >= 11.
   * 
   * @return {@code true} if java version >= 11
   */
  public boolean isJava11OrLater();

  @NotNull
  public String getDetailedVersion();

  /**
   * Method that gives access to the JavaVM properties.
   * 
   * @return the JavaVM properties of a specific JavaVM.
   */
  @NotNull
  public Map<String, String> getVersionProperties();

  public int getJavaVersionNumber();

  /**
   * implementations may wish to cache jvm properties
   */
  public void cacheJvmProperties();

}
