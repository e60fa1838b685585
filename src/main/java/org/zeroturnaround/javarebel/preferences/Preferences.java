package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A key to bytes store kept in a file of a directory (the JRebel metadata dir), shared by every
 * process that uses that directory (the IDE and the agents). Each write runs as a transaction:
 * under a lock on the directory (a file lock between processes, a monitor within this one) it
 * reads the current file, applies the change and replaces the file in one move. Reads see the
 * file as the last writer left it. Get one through {@link PreferencesFactory#getInstance(File)}.
 */
public class Preferences implements ReadOnlyPreferences {

  static final String FILE_NAME = "preferences.properties";
  private static final String LOCK_FILE_NAME = "preferences.lock";

  // one monitor per directory: a FileLock can't be taken twice in one JVM
  private static final ConcurrentHashMap<String, Object> jvmLocks = new ConcurrentHashMap<String, Object>();

  private final File dir;
  private final Path file;
  private final Object jvmLock;

  private PreferencesSnapshot cached = new PreferencesSnapshot(new HashMap<String, byte[]>());
  private Object cachedStamp;

  protected Preferences(File dir) {
    this.dir = dir;
    this.file = new File(dir, FILE_NAME).toPath();
    Object lock = new Object();
    Object existing = jvmLocks.putIfAbsent(keyOf(dir), lock);
    this.jvmLock = existing != null ? existing : lock;
  }

  /** One store, and one lock, per directory however it is named. */
  static String keyOf(File dir) {
    try {
      return dir.getCanonicalPath();
    } catch (IOException e) {
      return dir.getAbsolutePath();
    }
  }

  public File getDirectory() {
    return dir;
  }

  /** The committed state now, re-read if another writer changed the file. */
  public PreferencesSnapshot snapshot() {
    try {
      BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
      // a write replaces the file, so its key (inode), time or size changes
      String stamp = attrs.fileKey() + "/" + attrs.lastModifiedTime().toMillis() + "/" + attrs.size();
      synchronized (this) {
        if (stamp.equals(cachedStamp)) {
          return cached;
        }
      }
      PreferencesSnapshot read = new PreferencesSnapshot(readFile());
      synchronized (this) {
        cached = read;
        cachedStamp = stamp;
      }
      return read;
    } catch (NoSuchFileException e) {
      return new PreferencesSnapshot(new HashMap<String, byte[]>());
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read preferences " + file, e);
    }
  }

  /**
   * Applies the transaction to the current state and saves the result, atomically with respect to
   * other writers of this directory.
   *
   * @throws PreferencesTransaction.TransactionAbortedException when a value it expects has changed;
   *         nothing is written then and the caller may retry with fresh values
   */
  public void run(PreferencesTransaction tx) {
    synchronized (jvmLock) {
      try {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
          throw new IOException("Cannot create " + dir);
        }
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(dir, LOCK_FILE_NAME), "rw");
             FileLock lock = lockFile.getChannel().lock()) {
          Map<String, byte[]> current = Files.exists(file) ? readFile() : new HashMap<String, byte[]>();
          Map<String, byte[]> updated = tx.apply(current);
          for (Map.Entry<String, byte[]> e : new HashMap<String, byte[]>(updated).entrySet()) {
            if (e.getValue() == null) updated.remove(e.getKey());
          }
          writeFile(updated);
        }
      } catch (IOException e) {
        throw new IllegalStateException("Cannot write preferences " + file, e);
      }
    }
  }

  private Map<String, byte[]> readFile() throws IOException {
    Properties props = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      props.load(in);
    }
    Map<String, byte[]> map = new HashMap<String, byte[]>();
    for (String key : props.stringPropertyNames()) {
      map.put(key, Base64.getDecoder().decode(props.getProperty(key)));
    }
    return map;
  }

  private void writeFile(Map<String, byte[]> map) throws IOException {
    Properties props = new Properties();
    for (Map.Entry<String, byte[]> e : map.entrySet()) {
      props.setProperty(e.getKey(), Base64.getEncoder().encodeToString(e.getValue()));
    }
    Path tmp = new File(dir, FILE_NAME + ".tmp").toPath();
    try (OutputStream out = Files.newOutputStream(tmp)) {
      props.store(out, "JRebel preferences, values in Base64");
    }
    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  public void put(String key, String value) {
    putBytes(key, PreferenceConverter.encodeString(value));
  }

  public void putLong(String key, long value) {
    putBytes(key, PreferenceConverter.encodeLong(value));
  }

  public void putInt(String key, int value) {
    putBytes(key, PreferenceConverter.encodeInt(value));
  }

  public void putBoolean(String key, boolean value) {
    putBytes(key, PreferenceConverter.encodeBool(value));
  }

  /** Stores the value; null removes the key. */
  public void putBytes(String key, byte[] value) {
    run(value == null ? new PreferencesTransaction().remove(key) : new PreferencesTransaction().putBytes(key, value));
  }

  public void remove(String key) {
    run(new PreferencesTransaction().remove(key));
  }

  public List<String> keys() {
    return snapshot().keys();
  }

  public boolean containsKey(String key) {
    return snapshot().containsKey(key);
  }

  public String get(String key) {
    return snapshot().get(key);
  }

  public String get(String key, String defaultValue) {
    return snapshot().get(key, defaultValue);
  }

  public long getLong(String key, long defaultValue) {
    return snapshot().getLong(key, defaultValue);
  }

  public int getInt(String key, int defaultValue) {
    return snapshot().getInt(key, defaultValue);
  }

  public Boolean getBoolean(String key) {
    return snapshot().getBoolean(key);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return snapshot().getBoolean(key, defaultValue);
  }

  public byte[] getBytes(String key) {
    return snapshot().getBytes(key);
  }

  public byte[] getBytes(String key, byte[] defaultValue) {
    return snapshot().getBytes(key, defaultValue);
  }
}
