/*
 * Serves classes and resources from a jar held entirely in memory. The constructor stores each
 * entry's bytes by name in archive order, and every lookup reads from that map. Each instance
 * takes a numeric id from a shared synchronized counter. findResource uses that id in zipcl: URLs
 * whose handler reads back from the same map.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

class ZipClassLoader extends ClassLoader {
  private static int counter = 0;

  /**
   * Synchronizing on the class gives concurrently built loaders distinct ids.
   */
  private synchronized static int nextCounter() {
    return counter++;
  }

  private final String id;
  private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

  public ZipClassLoader(InputStream in, ClassLoader parent) {
    super(parent);
    this.id = String.valueOf(nextCounter());
    ZipUtil.iterate(in, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry zipEntry) throws IOException {
        // When entry names repeat, the bytes of the last one are kept.
        entries.put(zipEntry.getName(), IOUtils.toByteArray(in));
      }
    });
  }

  @Override
  public Class findClass(String name) throws ClassNotFoundException {
    // For example, a.b.C is looked up as the entry a/b/C.class.
    byte[] bytes = findResourceBytes(name.replace('.', '/') + ".class");
    if (bytes == null) {
      throw new ClassNotFoundException(name);
    }
    // Nothing caches the result, so defining the same name twice in one loader fails with a
    // LinkageError, and readInfo calls this once per loader.
    return defineClass(name, bytes, 0, bytes.length);
  }

  @Override
  public URL findResource(String name) {
    byte[] bytes = findResourceBytes(name);
    if (bytes == null) {
      return null;
    }
    return makeURL(name);
  }

  public InputStream findResourceAsStream(String name) {
    byte[] bytes = findResourceBytes(name);
    return bytes == null ? null : new ByteArrayInputStream(bytes);
  }

  private byte[] findResourceBytes(String name) {
    return entries.get(name);
  }

  private URL makeURL(final String name) {
    try {
      // A null context plus an explicit handler lets the unregistered zipcl scheme parse. For
      // example, loader 3 and entry x/y.txt give zipcl:3/x/y.txt.
      return new URL(null, "zipcl:" + id + "/" + name, new URLStreamHandler() {
        protected URLConnection openConnection(URL u) throws IOException {
          return new URLConnection(u) {
            public void connect() throws IOException { }
            public InputStream getInputStream() throws IOException { return findResourceAsStream(name); }
            public int getContentLength() {
              byte[] bytes = findResourceBytes(name);
              // A value of -1 follows the URLConnection convention for an unknown length.
              return bytes == null ? -1 : bytes.length;
            }
          };
        }
      });
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }
}
