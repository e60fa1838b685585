package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * Collects file actions into one zip for a batch upload: entry name = remote path, entry comment =
 * the URL-encoded metadata, data = the file.
 */
class BatchWriter {

  /** A batch is closed when the next file would take it over this many bytes. */
  private static final int MAX_BATCH_BYTES = 8 * 1024 * 1024;

  final List<RebelAction> items = new ArrayList<RebelAction>();
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private final ZipOutputStream zip = new ZipOutputStream(bytes);
  private long size;

  boolean hasCapacityFor(byte[] data) {
    return items.isEmpty() || size + (data == null ? 0 : data.length) <= MAX_BATCH_BYTES;
  }

  void add(RebelAction action, byte[] data) throws IOException {
    zip.putNextEntry(action.writeMetadataAsEntry());
    if (data != null) {
      zip.write(data);
      size += data.length;
    }
    zip.closeEntry();
    items.add(action);
  }

  byte[] complete() throws IOException {
    zip.finish();
    return bytes.toByteArray();
  }
}
