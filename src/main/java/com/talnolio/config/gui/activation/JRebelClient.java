/*
 * Wraps a JRebel jar file and serves licensing through the JRebelLicensing singleton, so every
 * instance shares one licensing object.
 */
package com.talnolio.config.gui.activation;

import java.io.File;

import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingGetter;

public final class JRebelClient extends JRebel implements LicensingGetter {

  public JRebelClient(File jarFile) {
    super(jarFile);
  }

  @Override
  public JRebelLicensing getLicensing2() {
    return JRebelLicensing.getInstance();
  }

}
