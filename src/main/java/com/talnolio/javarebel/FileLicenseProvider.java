package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * Reads the license file at the given path: one serialised {@link UserLicense}.
 */
public class FileLicenseProvider implements LicenseProvider {
  private final String path;

  public FileLicenseProvider(String path) {
    this.path = path;
  }

  @Override
  public LicenseResult load() throws LeaseServerException {
    File file = new File(path);
    try {
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
      try {
        return new LicenseFileResult(file, (UserLicense) in.readObject());
      } finally {
        in.close();
      }
    } catch (Exception e) {
      throw new LeaseServerException(LicenseValidator.NOT_VALID);
    }
  }
}
