/*
 * Reads single attributes from the main section of a jar's manifest and formats build timestamps
 * for display. Every manifest getter delegates to getJarManifestEntry, which opens the jar, reads
 * one named attribute and closes the jar. It returns null when the file, the manifest or the
 * attribute is missing.
 */
package org.zeroturnaround.jrebel.client.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;

public class JarUtil {

  private static final Name JREBEL_IMPLEMENTATION = new Name("JRebel-Implementation");

  public static String getJarSpecificationTitle(File file) {
    return getJarManifestEntry(file, Name.SPECIFICATION_TITLE);
  }

  public static String getJarImplementationTitle(File file) {
    return getJarManifestEntry(file, Name.IMPLEMENTATION_TITLE);
  }

  public static String getJRebelImplementation(File file) {
    return getJarManifestEntry(file, JREBEL_IMPLEMENTATION);
  }

  @SuppressWarnings( "NullableProblems")
  @NotNull
  public static Version getJarSpecificationVersion(File file) {
    String specVer = getJarSpecificationVersionString(file);
    // Null or blank strings map to Version.EMPTY, so callers always get a non-null Version.
    return specVer == null || "".equals(specVer.trim()) ? Version.EMPTY : new Version(specVer);
  }

  public static String getJarSpecificationVersionString(File file) {
    return getJarManifestEntry(file, Name.SPECIFICATION_VERSION);
  }

  public static String getJarImplementationVersionString(File file) {
    return getJarManifestEntry(file, Name.IMPLEMENTATION_VERSION);
  }

  @SuppressWarnings( "NullableProblems")
  @NotNull
  public static String jrebelBuildTimestamp2HumanView(@Nullable String dateTime) {
    // Twelve digits are split 4-2-2-2-2, so 123456789012 becomes 1234-56-78 90:12. Any other
    // string is returned unchanged, and null gives an empty string.
    String result = "";
    if (dateTime != null) {
      // Format: yyyyMMddHHmm
      Pattern timestampPattern = Pattern.compile("^(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)$");
      Matcher matcher = timestampPattern.matcher(dateTime);

      if (matcher.find()) {
        return matcher.group(1) + '-' + matcher.group(2) + '-' + matcher.group(3)
            + ' ' + matcher.group(4) + ':' + matcher.group(5);
      }
      else {
        result = dateTime;
      }
    }
    return result;
  }

  private static String getJarManifestEntry(File file, Name field) {
    JarFile jar = null;
    try {
      jar = new JarFile(file);
      // getManifest returns null for a jar without a manifest; the resulting NullPointerException
      // is caught below and turned into null like any other failure.
      Attributes manifest = jar.getManifest().getMainAttributes();

      return manifest.getValue(field);
    }
    catch (Exception e) {
      return null;
    }
    finally {
      // The jar is closed on every path, and close failures are ignored so they cannot replace the
      // value being returned.
      if (jar != null) {
        try {
          jar.close();
        }
        catch (IOException e) {
          // do nothing
        }
      }
    }
  }
}
