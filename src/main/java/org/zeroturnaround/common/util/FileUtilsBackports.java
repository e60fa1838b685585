package org.zeroturnaround.common.util;

import java.io.File;
import java.io.IOException;

public class FileUtilsBackports {

  /** Makes the file (a generated script) executable by everyone, as chmod +x does. */
  public static void setExecutable(File file) throws IOException {
    if (!file.setExecutable(true, false)) {
      throw new IOException("Cannot make " + file + " executable");
    }
  }
}
