/*
 * Wraps a jar whose manifest specification title is "jrebel" and serves its manifest values, which
 * are cached in a map and reread whenever the file's modification time changes. Instance copying
 * to another directory locks on the jar's File object, so each instance makes at most one copy. A
 * separate static, class-synchronized path copies an agent whose absolute path contains a space
 * into a new folder without spaces. It also mirrors the neighbouring lib folder, and it reuses the
 * last such copy while its CRC32 still matches the original.
 */
package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.util.JarUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * This class gives access to any JRebelJar based operations f.e. getting jar information, copying jrebel.jar <br><br>
 * 
 * Warning: Jar file is exposed as public resource, so all file operations should be
 * synchronized on {@link #file} object
 * 
 */
public class JRebelJar {
  /**
   * When this system property is set, its value names the space-free folder directly and the
   * search over default locations is skipped.
   */
  private final static String SYSTEMPROPERTY_NONSPACEDFOLDER = "nonspaced.folder";

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelJar.class);

  /**
   * Shared by every instance and guarded by preprocessAgent being static synchronized; holds the
   * most recent space-free copy so later calls can reuse it.
   */
  private static File lastCopyOfNonSpacedAgent = null;

  /**
   * Entries that were never loaded stay absent, so the getters below can return null rather than
   * an empty string.
   */
  private final Map<ManifestEntry, String> manifest = new ConcurrentHashMap<JRebelJar.ManifestEntry, String>();

  /**
   * Location of JRebel binary. Use CopyTo if you want to get a copy at another location
   */
  private final File file;
  /** Copied to new location jar with jrebel.jar. not-null if jrebel.jar was copied to new location. */
  private File copiedFile = null;
  /**
   * Modification time seen at the last manifest load; it starts at 0, so the first call reads the
   * manifest of any file whose modification time is nonzero.
   */
  private volatile long lastModified;

  /**
   * Checks run in order (null, regular file, specification title "jrebel") and each failure throws
   * IllegalArgumentException, so a constructed instance always points at an existing jar with that
   * title.
   */
  public JRebelJar(File file) {
    if (file == null) {
      throw new IllegalArgumentException("Expected jrebel.jar, but argument was null");
    }
    if (!file.isFile()) {
      throw new IllegalArgumentException("Expected jrebel.jar, but argument was not a file: " + file);
    }
    if (!"jrebel".equals(JarUtil.getJarSpecificationTitle(file))) {
      throw new IllegalArgumentException("The specified file is not a valid jrebel.jar");
    }
    this.file = file;
  }

  /**
   * The new time is stored before any reads, so if a read throws, the error is logged and the
   * partly filled map is returned; it is not reread until the file's time changes again.
   */
  private Map<ManifestEntry, String> getManifestInfo()  {
    try {
      if (lastModified != file.lastModified()) {
        lastModified = file.lastModified();
        addToManifestMap(ManifestEntry.SPECIFICATION_VERSION,   JarUtil.getJarSpecificationVersionString(file));
        addToManifestMap(ManifestEntry.IMPLEMENTATION_TITLE,    JarUtil.getJarImplementationTitle(file));
        addToManifestMap(ManifestEntry.JREBEL_IMPLEMENTATION,   JarUtil.getJRebelImplementation(file));
        addToManifestMap(ManifestEntry.IMPLEMENTATION_VERSION,  JarUtil.getJarImplementationVersionString(file));
        
        log.debug("Manifest: {}", manifest);
      }
    } catch (Exception ex) {
      log.error("Can't get info from JRebel JAR", ex);
    }

    return manifest;
  }
  
  /**
   * trimToEmpty turns null into "" and trims whitespace, which also keeps null out of the
   * ConcurrentHashMap, since that map rejects null values.
   */
  private void addToManifestMap(@NotNull ManifestEntry key, @Nullable String value){
    manifest.put(key, StringUtils.trimToEmpty(value));
  }

  public File getFile() {
    return file;
  }

  /**
   * Return real location of JRebel jar. Method returns {@link #file} if jar wasn't copied
   * 
   * @return new installed location of jrebel.jar
   */
  public File getCopiedFile() {
    synchronized (file) {
      return copiedFile != null ? copiedFile : file;
    }
  }

  /**
   * Copies once per instance: later calls return the first copy even for a different destDir. An
   * existing jrebel.jar there is deleted first, the directory is created only when missing, and
   * IOException is rethrown wrapped in RuntimeException.
   */
  protected File copyTo(File destDir) {
    synchronized (file) {
      if (copiedFile != null) {
        return copiedFile;
      }

      try {
        File destFile = new File(destDir, "jrebel.jar");
        if (destFile.exists()) {
          destFile.delete();
        } else if (!destDir.exists()) {
          destDir.mkdirs();
        }

        FileUtils.copyFile(file, destFile);
        copiedFile = destFile;
        return copiedFile;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Only regular files directly inside srcFolder/lib are copied; subfolders are skipped. A file
   * whose CRC32 already equals the destination file's is left alone, and a missing or unlistable
   * source lib makes listFiles return null, so nothing happens.
   */
  private static void copyLibFolderIfChanged(File srcFolder, File dstFolder) throws IOException{
    File from = new File(srcFolder, "lib");
    File to = new File(dstFolder, "lib");
    File[] files = from.listFiles();
    if(files == null) return;
    
    log.info("Copy /lib folder content: " + from.getAbsolutePath() + " -> " + to.getAbsolutePath());
    for(File src : files){
      if(src.isFile()){
        File dst = new File(to, src.getName());
        long checksum = FileUtils.checksumCRC32(src); 
        if(dst.isFile() && FileUtils.checksumCRC32(dst) == checksum){
          log.info("Not copying " + src.getName() + " as it is already present");
        }else{
          FileUtils.copyFile(src, dst);
          log.info("Copied " + src.getName() + " to " + dst.getAbsolutePath());
        }
      }
    }
  }
  
  /**
   * @param originalAgent agent to be processed
   * @param shouldCreateCopyImmediately whether to make a copy of the agent if its path contains spaces
   * 
   * @throws IOException when the copy function fail
   * @return copy of <code>originalAgent</code> without spaces, or <code>originalAgent</code> itself
   */
  public static synchronized File preprocessAgent(File originalAgent, boolean shouldCreateCopyImmediately) throws IOException {
    if (originalAgent == null)
      return null;

    if (!shouldCreateCopyImmediately || !doesHaveSpacesInPath(originalAgent)) 
      return originalAgent;

    log.info("The JRebel agent path contains a space char in its path and a user has requested make its nonspaced copy");
    // A remembered copy counts only if it still exists as a file; it is reused only when its CRC32
    // equals the original's, otherwise a fresh copy is made in a new folder.
    boolean knownCopyExists = lastCopyOfNonSpacedAgent != null && lastCopyOfNonSpacedAgent.isFile();
    if (knownCopyExists) {
      log.info("Detected path to copy of JRebel agent");
      
      long checkSumOriginal = FileUtils.checksumCRC32(originalAgent);
      long checkSumCopy = FileUtils.checksumCRC32(lastCopyOfNonSpacedAgent);
      boolean equal = checkSumOriginal == checkSumCopy;
      if(equal){
        log.info("CRC32 of current JRebel agent equals the detected copy [" + lastCopyOfNonSpacedAgent + ']');        
        copyLibFolderIfChanged(originalAgent.getParentFile(), lastCopyOfNonSpacedAgent.getParentFile());
        return lastCopyOfNonSpacedAgent;
      }
    }

    log.info("Find accesible non-spaced folder to place a copy of JRebel agent");
    File tempFolder = findNonSpacedAccessibleFolder();
    if (tempFolder == null) {
      log.error("Can't find any appropriate folder without spaces in path, the original path will be returned: " + originalAgent);
      return originalAgent;
    }
    log.info("Found the folder " + tempFolder);
    
    // Folder name is ".jr" plus the current time in milliseconds as upper-case hex, e.g. 255 gives
    // ".jrFF", so copies made in different milliseconds land in different folders.
    tempFolder = new File(tempFolder, ".jr" + Long.toHexString(System.currentTimeMillis()).toUpperCase(Locale.ENGLISH));
    if (!tempFolder.isDirectory()) {
      if (!tempFolder.mkdirs()) {
        throw new IOException("Can't create temporary folder [" + tempFolder.getAbsolutePath() + ']');
      }
    }

    try {
      File copyOfAgent = new File(tempFolder, originalAgent.getName());
      log.info("Making copy of the current agent to " + copyOfAgent);
      FileUtils.copyFile(originalAgent, copyOfAgent);
      
      copyLibFolderIfChanged(originalAgent.getParentFile(), tempFolder);

      lastCopyOfNonSpacedAgent = copyOfAgent;
      return copyOfAgent;
    } finally {
      // Runs whether or not copying succeeded and schedules the whole folder, including the
      // returned copy, for deletion when the JVM exits.
      FileUtils.forceDeleteOnExit(tempFolder);
    }
  }
  
  private static boolean doesHaveSpacesInPath(File file) {
    return file.getAbsolutePath().indexOf(' ') >= 0;
  }
  
  private static boolean isRWXFolder(File file){
    return file.isDirectory() && file.canRead() && file.canWrite() && file.canExecute();
  }

  /**
   * Otherwise the JRebel temp directory, the JRebel user home and user.home are tried in turn.
   * Each is walked up through its parents until one has no space and is a readable, writable,
   * executable directory, e.g. "/opt/my apps/tmp" moves on to "/opt" if that qualifies; the first
   * hit wins and null means none was found.
   */
  private static File findNonSpacedAccessibleFolder(){
    String nonspaced = System.getProperty(SYSTEMPROPERTY_NONSPACEDFOLDER);
    if(nonspaced != null){
      log.info("Detected defined system property '" + SYSTEMPROPERTY_NONSPACEDFOLDER + "': " + nonspaced);
      File result = new File(nonspaced);
      if(!result.isDirectory() && !result.mkdirs()){
        log.error("Can't make directory '" + result.getAbsolutePath() + '\'');
      }
      return result;
    }
    
    String[] pathStarts = new String[]{
        JRebelConfiguration.getDefault().getTempDirectory().getAbsolutePath(),
        JRebelConfiguration.getUserHomeDir().getAbsolutePath(), 
        System.getProperty("user.home")
    };
    File result = null;
    for(String source : pathStarts){
      if(source != null){
        result = new File(source);
        while(result != null && 
            (doesHaveSpacesInPath(result) || !isRWXFolder(result))){
          result = result.getParentFile();
        }
        if(result != null){
          break;
        }
      }
    }
    return result;
  }

  public String getJRebelImplementation() {
    return getManifestInfo().get(ManifestEntry.JREBEL_IMPLEMENTATION);
  }

  public String getImplementationTitle() {
    return getManifestInfo().get(ManifestEntry.IMPLEMENTATION_TITLE);
  }

  public String getImplementationVersionString() {
    return getManifestInfo().get(ManifestEntry.IMPLEMENTATION_VERSION);
  }

  /**
   * @return {@link Version} corresponding to <code>JRebelJar</code>.
   */
  @NotNull public Version getVersion() {
    return new Version(getVersionString());
  }

  public String getVersionString() {
    return getManifestInfo().get(ManifestEntry.SPECIFICATION_VERSION);
  }

  /**
   * @return version string, contains specification and implementation version
   */
  public String getFullVersionString() {
      // Formats as "spec (impl)", e.g. "1.2 (345)"; a missing entry shows as "null".
      return String.format("%s (%s)", getVersionString(), getImplementationVersionString());
  }

  public String getHumanReadableVersionInfo() {
    StringBuilder result = new StringBuilder();
    
    result.append("JRebel Agent ").append(getVersionString());
    // Only snapshot versions append the implementation version, converted by
    // jrebelBuildTimestamp2HumanView, in parentheses.
    if (getVersion().isSnapshot()) {
        result.append(" (").append(JarUtil.jrebelBuildTimestamp2HumanView(getImplementationVersionString())).append(')');
    }
    return result.toString();
  }

  private enum ManifestEntry {
    SPECIFICATION_VERSION, IMPLEMENTATION_VERSION, JREBEL_IMPLEMENTATION, IMPLEMENTATION_TITLE
  }
  
}
