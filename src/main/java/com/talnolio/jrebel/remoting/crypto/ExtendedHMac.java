/*
 * Adds whole-array conveniences to HMac: update feeds the entire array, and doFinal allocates a
 * MAC-sized buffer, fills it and returns it.
 */
package com.talnolio.jrebel.remoting.crypto;

import org.zeroturnaround.bundled.org.bouncycastle.crypto.Digest;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.macs.HMac;

public class ExtendedHMac extends HMac {

  public ExtendedHMac(Digest digest) {
    super(digest);
  }

  public void update( byte[] in ){
    this.update( in, 0, in.length );
  }

  public byte[] doFinal(){
    byte[] out = new byte[ this.getMacSize() ];
    this.doFinal(out,0);
    return out;
  }
}
