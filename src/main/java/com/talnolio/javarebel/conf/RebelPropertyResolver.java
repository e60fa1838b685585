package com.talnolio.javarebel.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Resolves JRebel properties: a system property wins over the same key in jrebel.properties
 * (in {@link RebelFileLayout#getPreferredMetaDataDir()}). {@link #load()} re-reads the file,
 * {@link #add}/{@link #remove} change the file properties and {@link #store} writes them back.
 */
public abstract class RebelPropertyResolver {

  /**
   * Holds only what was read from jrebel.properties plus add/remove changes; system properties
   * never enter it.
   */
  private final Properties fileProperties = new Properties();

  private boolean loadFailed;

  protected abstract String getSystemProperty(String name);

  protected abstract Properties getSystemProperties();

  public File getPropertiesFile() {
    return RebelFileLayout.getPropertiesFile();
  }

  public synchronized void load() {
    // Cleared first, so keys deleted from the file vanish on reload, and a missing file leaves no
    // properties.
    fileProperties.clear();
    loadFailed = false;
    File file = getPropertiesFile();
    if (!file.isFile()) {
      return;
    }
    try (InputStream in = new FileInputStream(file)) {
      fileProperties.load(in);
    } catch (IOException e) {
      // an unreadable file counts as empty, and store will not overwrite it
      loadFailed = true;
    }
  }

  public String getProperty(String name) {
    // Read outside the lock; only the file properties need it.
    String value = getSystemProperty(name);
    if (value != null) {
      return value;
    }
    synchronized (this) {
      return fileProperties.getProperty(name);
    }
  }

  /**
   * Returns a copy, so callers can change the file properties only through add and remove.
   */
  public synchronized Properties getFileProperties() {
    Properties copy = new Properties();
    copy.putAll(fileProperties);
    return copy;
  }

  public synchronized void add(String key, String value) {
    fileProperties.setProperty(key, value);
  }

  public synchronized void remove(String key) {
    fileProperties.remove(key);
  }

  public synchronized void store(String comment) throws IOException {
    File file = getPropertiesFile();
    if (loadFailed) {
      throw new IOException("Cannot read " + file);
    }
    File dir = file.getParentFile();
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Cannot create directory " + dir);
    }
    // Written to a sibling .tmp file and renamed, so a failed write leaves the old file in place.
    File tmp = new File(dir, file.getName() + ".tmp");
    try (OutputStream out = new FileOutputStream(tmp)) {
      fileProperties.store(out, comment);
    }
    if (!tmp.renameTo(file)) {
      // When renaming over an existing file fails, the old file is deleted and the rename is tried
      // once more.
      file.delete();
      if (!tmp.renameTo(file)) {
        throw new IOException("Cannot write " + file);
      }
    }
  }

  /**
   * @throws IOException with a message for the user if jrebel.properties can't be written
   */
  public void checkCanWritePropertyFile() throws IOException {
    File file = getPropertiesFile();
    File dir = file.getParentFile();
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Cannot create JRebel directory " + dir.getAbsolutePath());
    }
    // An existing file must itself be writable; a new one only needs a writable directory.
    if (file.exists() ? !file.canWrite() : !dir.canWrite()) {
      throw new IOException("Cannot write JRebel properties file " + file.getAbsolutePath());
    }
  }
}
