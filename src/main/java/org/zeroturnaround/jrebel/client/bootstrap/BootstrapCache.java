/*
 * Keeps a lasting map from a BootstrapKey, built from a JRebel version and a Java version, to the
 * path of a generated bootstrap. The map is stored as a text file in JRebel's bootstrap cache
 * directory. The constructor reads the whole file once into memory, and get and containsKey answer
 * from that copy only. Every put rewrites the entire file from the in-memory map. Read and write
 * failures are logged and never thrown, so a broken or missing file just yields fewer cached
 * entries.
 */
package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class BootstrapCache {

  private static final Log    log                 = JRebelClientAdapter.getInstance().getLogger(BootstrapCache.class);
  private static final String BOOTSTRAP_MAP_FILE  = "bootstrap-cache.map";

  private final JRebel                       jrebel;
  /**
   * In-memory copy filled once at construction; later edits to the file on disk are not reread by
   * this instance.
   */
  private final Map<BootstrapKey, String>    bootstrapMap;

  public BootstrapCache(JRebel jrebel) {
    this.jrebel = jrebel;
    this.bootstrapMap = load(jrebel);
  }

  public boolean containsKey(BootstrapKey bootstrapKey) {
    return bootstrapMap.containsKey(bootstrapKey);
  }

  public String get(BootstrapKey bootstrapKey) {
    return bootstrapMap.get(bootstrapKey);
  }

  public void put(BootstrapKey bootstrapKey, String pathToBootstrap) {
    bootstrapMap.put(bootstrapKey, pathToBootstrap);
    // Writes through right away, so a BootstrapCache built later from the same directory sees the
    // new entry.
    save(jrebel, bootstrapMap);
  }

  private static Map<BootstrapKey, String> load(JRebel jrebel) {

    File bootstrapDir = jrebel.getBootstrapCacheDir();
    File bootstrapMapFile = new File(bootstrapDir, BOOTSTRAP_MAP_FILE);

    Map<BootstrapKey, String> bootstrapMap = new HashMap<>();

    if (bootstrapMapFile.exists()) {
      BufferedReader reader = null;

      try {
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(bootstrapMapFile)));

        String line = reader.readLine();
        while (line != null) {
          // Each line is read as jrebelVersion=javaVersion=path. A line with fewer than three
          // parts throws inside the try, so that line and all lines after it are skipped, while
          // entries read before it stay in the map.
          String[] split = line.split("=");

          String jrebelVersion = split[0];
          String javaVersion = split[1];
          String bootstrapPath = split[2];

          BootstrapKey bootstrapKey = new BootstrapKey(jrebelVersion, javaVersion);
          bootstrapMap.put(bootstrapKey, bootstrapPath);

          line = reader.readLine();
        }
      }
      catch (Exception e) {
        log.error(e);
      }
      finally {
        IOUtils.closeQuietly(reader);
      }
    }

    return bootstrapMap;
  }

  private static void save(JRebel jrebel, Map<BootstrapKey, String> bootstrapMap) {

    File bootstrapDir = jrebel.getBootstrapCacheDir();
    File bootstrapMapFile = new File(bootstrapDir, BOOTSTRAP_MAP_FILE);

    PrintWriter writer = null;

    try {
      // Creates the directory first, because PrintWriter cannot open a file in a directory that
      // does not exist.
      if (!bootstrapDir.exists()) {
        bootstrapDir.mkdirs();
      }

      // PrintWriter truncates any existing file, so the whole map is written back each time rather
      // than appended.
      writer = new PrintWriter(bootstrapMapFile);
      for (Map.Entry<BootstrapKey, String> entry : bootstrapMap.entrySet()) {
        writer.println(entry.getKey() + "=" + entry.getValue());
      }
    }
    catch (Exception e) {
      log.error(e);
    }
    finally {
      if (writer != null) {
        try {
          writer.close();
        }
        catch (Exception ignored) {}
      }
    }
  }
}
