package org.zeroturnaround.zip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;

/**
 * Reads zip files with java.util.zip. IO errors come out as RuntimeExceptions.
 */
public class ZipUtil {

  /**
   * @return the contents of the entry, <code>null</code> if the zip has no such entry
   */
  public static byte[] unpackEntry(File zip, String name) {
    try (ZipFile zf = new ZipFile(zip)) {
      // Looked up by the exact entry name. Directory entries end with '/'.
      ZipEntry entry = zf.getEntry(name);
      if (entry == null) {
        return null;
      }
      try (InputStream in = zf.getInputStream(entry)) {
        // Reads the whole entry into memory.
        return IOUtils.toByteArray(in);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** Hands each entry of the zip file to the callback. */
  public static void iterate(File zip, ZipEntryCallback action) {
    try (ZipFile zf = new ZipFile(zip)) {
      Enumeration<? extends ZipEntry> entries = zf.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        // The stream is closed after each callback, so a callback must not keep it. An IOException
        // from it stops the iteration.
        try (InputStream in = new BufferedInputStream(zf.getInputStream(entry))) {
          action.process(in, entry);
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** Hands each entry of the zip stream to the callback. The stream is not closed. */
  public static void iterate(InputStream is, ZipEntryCallback action) {
    try {
      // Never closed, since that would close the caller's stream. Each callback reads the
      // ZipInputStream itself, up to the end of the current entry.
      ZipInputStream in = new ZipInputStream(new BufferedInputStream(is));
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        action.process(in, entry);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** Extracts the zip file into the directory, creating it and the entries' directories. */
  public static void unpack(File zip, final File outputDir) {
    iterate(zip, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry zipEntry) throws IOException {
        File file = new File(outputDir, zipEntry.getName());
        String root = outputDir.getCanonicalPath();
        // Canonical paths resolve ".." and symlinks, so an entry like "../x" lands outside root
        // and is refused.
        String path = file.getCanonicalPath();
        // The separator stops root /out from accepting /out2/x.
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        if (!path.equals(root) && !path.startsWith(prefix)) {
          throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
        }
        if (zipEntry.isDirectory()) {
          file.mkdirs();
        } else {
          // Zips need not contain entries for directories, so the parents are made here.
          file.getParentFile().mkdirs();
          try (OutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(in, out);
          }
        }
      }
    });
  }
}
