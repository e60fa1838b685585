/*
 * Manages a plain text JVM options file with one option per line. The constructor reads the lines
 * into a StringListArgStore, which serves the inherited lookups. apply and preview both get the
 * new line list from that store's preview; apply writes it to the file and preview joins it into
 * one string.
 */
package org.zeroturnaround.common.args.store;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;

public class WASLibertyTextFileArgStore extends CompositeArgStore<List<String>> implements
    IPersistentArgStore, ITransientArgStore<String> {
  
  private static final ArgFormatter ARG_FORMATTER = ArgFormatter.SHORT_FILE_NAMES;

  private final File jvmOptionsFile;

  public WASLibertyTextFileArgStore(File jvmOptionsFile) {
    // The file must be read before the delegate store can be built, so null is passed to super and
    // original is set immediately afterwards.
    super(null);
    this.jvmOptionsFile = jvmOptionsFile;
    this.original = new StringListArgStore(readOptions(jvmOptionsFile), ARG_FORMATTER);
  }

  public void apply(ArgChanges changes) {
    List<String> newArgs = original.preview(changes);
    writeOptions(jvmOptionsFile, newArgs);
  }

  public String preview(ArgChanges changes) {
    List<String> newArgs = original.preview(changes);
    StringBuilder buf = new StringBuilder();
    // For example, the lines "-Xmx1g" and "-Dx=1" on Linux give "-Xmx1g\n-Dx=1\n", with a
    // separator after the last line too.
    String lineSep = System.getProperty("line.separator");
    for (String line : newArgs) {
      buf.append(line);
      buf.append(lineSep);
    }
    return buf.toString();
  }

  private static List<String> readOptions(File jvmOptionsFile) {
    BufferedReader reader = null;
    ArrayList<String> lines = new ArrayList<String>();
    try {
      reader = new BufferedReader(new FileReader(jvmOptionsFile));
      String line = reader.readLine();
      while (line != null) {
        lines.add(line);
        line = reader.readLine();
      }
      return lines;
    } catch (FileNotFoundException e) {
      return lines;
    } catch (IOException e) {
      return lines;
    } finally {
      IOUtils.closeQuietly(reader);
    }
  }

  private static void writeOptions(File jvmOptionsFile, List<String> lines) {
    // An empty option list deletes the file instead of writing an empty one.
    if (lines.isEmpty()) {
      if (!jvmOptionsFile.delete()) {
        // a failed deletion is ignored
      }
      return;
    }
    BufferedWriter writer = null;
    try {
      writer = new BufferedWriter(new FileWriter(jvmOptionsFile));
      for (String line : lines) {
        writer.write(line);
        writer.newLine();
      }
      writer.flush();
    } catch (IOException e) {
      // Write failures are wrapped unchecked because apply declares no checked exceptions.
      throw new RuntimeException("Could not write " + jvmOptionsFile, e);
    } finally {
      IOUtils.closeQuietly(writer);
    }
  }
}
