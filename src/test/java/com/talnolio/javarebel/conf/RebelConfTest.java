package com.talnolio.javarebel.conf;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;

public class RebelConfTest {

  @Test
  public void valueSetInJRebelPropertiesIsReadBackAndSystemPropertyWins() throws Exception {
    // Writes the real metadata directory and replaces any jrebel.properties there.
    File dir = RebelFileLayout.getPreferredMetaDataDir();
    dir.mkdirs();
    Properties props = new Properties();
    props.setProperty("rebel.ide.offline_lease_duration", "12");
    props.setProperty("rebel.ide.test.conf_overridden", "from-file");
    try (OutputStream out = new FileOutputStream(new File(dir, "jrebel.properties"))) {
      props.store(out, null);
    }
    System.setProperty("rebel.ide.test.conf_overridden", "from-system");
    try {
      // Must run after the file is written, since the resolver reads the file only on load.
      RebelConf.getPropertyResolver().load();

      // The file value 12 beats the default 7; a missing key gives the default.
      assertEquals(12, RebelConf.getInteger("rebel.ide.offline_lease_duration", 7));
      assertEquals("from-system", RebelConf.getProperty("rebel.ide.test.conf_overridden"));
      assertEquals(7, RebelConf.getInteger("rebel.ide.no_such_key", 7));
    } finally {
      // Cleared in finally, so later tests don't see the system property.
      System.clearProperty("rebel.ide.test.conf_overridden");
    }
  }
}
