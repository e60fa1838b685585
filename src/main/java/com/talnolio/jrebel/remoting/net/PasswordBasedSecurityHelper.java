package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.crypto.AESCipher;
import com.talnolio.jrebel.remoting.crypto.ExtendedHMac;

import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.PBEParametersGenerator;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.digests.SHA256Digest;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.KeyParameter;
import org.zeroturnaround.bundled.org.bouncycastle.util.encoders.Hex;

/**
 * Derives the MAC key and cipher of the Remoting Security protocol from the
 * specified password and a random salt.
 */
public final class PasswordBasedSecurityHelper {

  private static final SecureRandom rng = new SecureRandom();

  /**
   * iteration count to effectively increase time needed to break encryption
   */
  public static final int KDF_ITER_COUNT = 50000;

  private final String salt;
  private final KeyParameter macKey;
  private final AESCipher cipher;

  public PasswordBasedSecurityHelper(String password) {
    SHA256Digest digest = new SHA256Digest();
    byte[] saltBytes = new byte[digest.getByteLength()];
    rng.nextBytes(saltBytes);
    salt = Hex.toHexString(saltBytes);

    PKCS12ParametersGenerator keyDerivationFunc = new PKCS12ParametersGenerator(digest);
    keyDerivationFunc.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()), saltBytes, KDF_ITER_COUNT);

    // we can use one derived key for both hmac & crypto, but then someone
    // could reuse is to decrypt ciphertext in his client.
    // to prevent such case, use two different derived keys
    macKey = getHmacSHA256Key(keyDerivationFunc);
    cipher = new AESCipher(getAesKey(keyDerivationFunc));
  }

  @NotNull
  public AESCipher getCipher() {
    return cipher;
  }

  @NotNull
  public String getSalt() {
    return salt;
  }

  public ExtendedHMac hmacSHA256() {
    ExtendedHMac mac = new ExtendedHMac(new SHA256Digest());
    mac.init(macKey);
    return mac;
  }

  private KeyParameter getAesKey(PKCS12ParametersGenerator keyDerivationFunc) {
    return (KeyParameter) keyDerivationFunc.generateDerivedParameters(256);
  }

  private KeyParameter getHmacSHA256Key(PKCS12ParametersGenerator keyDerivationFunc) {
    return (KeyParameter) keyDerivationFunc.generateDerivedMacParameters(new SHA256Digest().getByteLength() * 8);
  }

}
