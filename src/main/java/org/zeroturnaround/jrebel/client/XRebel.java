/*
 * Reads an XRebel jar's manifest once, when constructed, and answers its Specification-Version
 * attribute from that cached copy.
 */
package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class XRebel {
  
  public static final Log log = Log.getInstance(XRebel.class);
  
  private final File jarFile;
  private final Manifest manifest;
  
  public XRebel(@NotNull File jarFile) throws IOException {
    this.jarFile = jarFile;
    manifest = loadManifest(jarFile);
    log.debug("Bundled XRebel manifest: {}", manifest);
  }

  public File getJarFile() {
    return jarFile;
  }

  public String getSpecificationVersion() {
    return getAttribute(Attributes.Name.SPECIFICATION_VERSION);
  }
  
  /**
   * JarFile.getManifest returns null for a jar without a manifest, and then the literal "<null>"
   * is returned instead of an attribute value.
   */
  private String getAttribute(Attributes.Name attribute) {
    if (manifest != null) {
      return manifest.getMainAttributes().getValue(attribute);
    } else {
      return "<null>";
    }
  }
  
  /**
   * try-with-resources closes the jar after reading; failures opening it propagate as IOException
   * out of the constructor.
   */
  private Manifest loadManifest(File file) throws IOException {
    try (JarFile jar = new JarFile(file)) {
      return jar.getManifest();
    }
  }

}
