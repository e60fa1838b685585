/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with padding, under a key given at
 * construction, and wraps any failure in a RemotingException with the crypto error code. encrypt
 * draws a fresh random IV for each call and writes it ahead of the ciphertext. decrypt reads those
 * leading bytes back as the IV and deciphers the rest. Both build a new cipher for each call and
 * share process, which runs the bytes through and trims the output to its real length.
 */
package com.talnolio.jrebel.remoting.crypto;

import com.talnolio.jrebel.remoting.RemotingException;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.BufferedBlockCipher;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.engines.AESEngine;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.KeyParameter;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.ParametersWithIV;

public class AESCipher {

  // Key size
  public static final int KEY_SIZE = 32;

  /**
   * Sixteen bytes is the AES block size, which is the IV length CBC needs.
   */
  private static final int IV_SIZE =16;

  /**
   * One generator is shared by key and IV creation.
   */
  private static final SecureRandom secureRandom = new SecureRandom();

  /**
   * 32 random bytes give a 256-bit AES key.
   */
  public static byte[] generateKey(){
    byte[] b = new byte[KEY_SIZE];
    secureRandom.nextBytes(b);
    return b;
  }

  public static byte[] generateIV(){
    byte[] b = new byte[IV_SIZE];
    secureRandom.nextBytes(b);
    return b;
  }

  private final KeyParameter key;

  public AESCipher( KeyParameter keyParameter ){
    this.key = keyParameter;
  }

  public byte[] encrypt(byte[] data ) {

    try{
      byte[] iv = generateIV(); // iv will be included at the start of the output

      BufferedBlockCipher cipher = newCipherInstance();
      cipher.init(true, new ParametersWithIV(key, iv));

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      bos.write(iv); // It's MUST BE at first, see decrypt
      // With padding, 20 input bytes become 32 bytes of ciphertext, so the result is 16 + 32 = 48
      // bytes.
      bos.write(process(cipher, data, 0, data.length));
      return bos.toByteArray();
    } catch( Exception e){
      throw new RemotingException(RemotingException.ErrorCode.CRYPTO_EXCEPTION, e);
    }
  }

  public byte[] decrypt( byte[] data ){

    try{
      byte[] iv = new byte[IV_SIZE]; // the IV is passed along in the message just before the cipher text
      // Input shorter than the IV makes arraycopy throw, and that surfaces as a RemotingException.
      System.arraycopy(data, 0, iv, 0, IV_SIZE);

      BufferedBlockCipher cipher = newCipherInstance();
      cipher.init(false, new ParametersWithIV(key, iv));

      return process(cipher, data, IV_SIZE, data.length - IV_SIZE);
    } catch( Exception e){
      throw new RemotingException(RemotingException.ErrorCode.CRYPTO_EXCEPTION, e);
    }
  }

  private byte[] process( BufferedBlockCipher cipher, byte[] data, int offset, int length) throws Exception {
    // The size is taken from the whole array, not from length, so the buffer may be larger than
    // needed; the copy below trims it.
    byte[] outTmp = new byte[cipher.getOutputSize(data.length)];
    int outOff = cipher.processBytes(data, offset, length, outTmp, 0); // Processing input bytes
    int outLen = outOff + cipher.doFinal(outTmp, outOff); // Processing padding

    // Compacting output array
    byte[] out = new byte[outLen];
    System.arraycopy(outTmp, 0, out, 0, outLen);

    return out;
  }

  @NotNull
  private BufferedBlockCipher newCipherInstance() {
    // A new instance is built for each call because init leaves the cipher holding state.
    return new PaddedBufferedBlockCipher( new CBCBlockCipher( new AESEngine() ));
  }
}
