package org.zeroturnaround.jrebel.client.common;

import com.talnolio.javarebel.conf.RebelFileLayout;

import java.io.File;

public class JRebelCommon {
  public static File getUserHomeDir() {
    return RebelFileLayout.getPreferredMetaDataDir();
  }
}
