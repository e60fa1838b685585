// Stand-in for JDeveloper's API (oracle.javatools.data.HashStructure): the properties of a PropertyStorage,
// kept in a properties file that is written on every change.
package oracle.javatools.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public final class HashStructure {

  private final File file;
  private final Properties values = new Properties();

  /** Stand-in only: the structure kept in {@code file} (read now if it exists). */
  public HashStructure(File file) {
    this.file = file;
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        values.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  public synchronized String getString(String key) {
    return values.getProperty(key);
  }

  public synchronized void putString(String key, String value) {
    if (value == null) {
      values.remove(key);
    } else {
      values.setProperty(key, value);
    }
    save();
  }

  private void save() {
    file.getAbsoluteFile().getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      values.store(out, null);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
