package org.zeroturnaround.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Handles one entry of a zip file; <code>in</code> reads the entry's contents.
 */
public interface ZipEntryCallback {

  void process(InputStream in, ZipEntry zipEntry) throws IOException;
}
