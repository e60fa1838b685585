/*
 * Computes SHA-1 hashes of strings: getSha1 encodes the text as UTF-8, digests it, and returns the
 * 20-byte hash as hex through IoUtil.
 */
package com.talnolio.jrebel.remoting.crypto;

import com.talnolio.jrebel.remoting.util.IoUtil;

import org.zeroturnaround.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import org.zeroturnaround.jrebel.client.constants.JavaConstants;

/**
 * Static hashing helper methods.
 */
public class RSAHelper {

  private RSAHelper(){}

  /**
   * A null argument throws from getBytes.
   */
  public static String getSha1( String m ){
    byte[] msg = m.getBytes( JavaConstants.UTF_8 );

    SHA1Digest sha1 = new SHA1Digest();
    sha1.update( msg,0, msg.length );
    byte[] hash = new byte[ sha1.getDigestSize() ];
    sha1.doFinal( hash, 0 );
    return IoUtil.toHex(hash);
  }
}
