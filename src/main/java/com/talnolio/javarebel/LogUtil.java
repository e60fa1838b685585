package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.ConfigHelper;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelFileLayout;
import com.talnolio.javarebel.conf.RebelPropertyResolver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes the activation result where JRebel reads it: jrebel.properties and the license file in the metadata dir.
 */
final class LogUtil {

  /** The license file in use (rebel.license). */
  static void saveLicenseFile(File licenseFile) {
    setProperty("rebel.license", licenseFile.getAbsolutePath());
  }

  /** 0: license file, 1: License Server (rebel.preferred.license). */
  static void setLicenseState(int state) {
    setProperty("rebel.preferred.license", String.valueOf(state));
  }

  static void setServerUrl(String url) {
    setProperty(ConfigHelper.LICENSE_URL, url);
  }

  static void setUserEmail(String email) {
    setProperty(ConfigHelper.LICENSE_EMAIL, email);
  }

  static File writeTempLicenseFile(byte[] blob) {
    try {
      File file = File.createTempFile("jrebel", ".lic");
      Files.write(file.toPath(), blob);
      return file;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  static File writeLicenseFile(byte[] blob) {
    File file = new File(RebelFileLayout.getPreferredMetaDataDir(), "jrebel.lic");
    try {
      Files.write(file.toPath(), blob);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return file;
  }

  private static void setProperty(String key, String value) {
    RebelPropertyResolver props = RebelConf.getPropertyResolver();
    synchronized (props) {
      props.load();
      if (value == null) {
        props.remove(key);
      } else {
        props.add(key, value);
      }
      try {
        props.store("Saved by JRebel licensing");
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
