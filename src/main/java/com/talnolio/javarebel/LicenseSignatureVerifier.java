package com.talnolio.javarebel;

import java.io.IOException;

import org.zeroturnaround.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.util.PublicKeyFactory;

/**
 * Performs signature verification of a License blob.
 *
 */
public final class LicenseSignatureVerifier {
  
  private static final String publicKeyText =
      "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQ93CP6SjEneDizCF1P/MaBGf582voNNFcu8oMhgdTZ/N6qa6O7XJDr1FSCyaDdKSsPCdxPK7Y4Usq/fOPas2kCgYcRS/iebrtPEFZ/7TLfk39HLuTEjzo0/CNvjVsgWeh9BYznFaxFDLx7fLKqCQ6w1OKScnsdqwjpaXwXqiulwIDAQAB";

  private static final byte[] publicKeyBytes = StringHelper.decodeBase64(publicKeyText);

  private static final RSAKeyParameters loadPublicKey() {
    try {
      return (RSAKeyParameters)PublicKeyFactory.createKey(publicKeyBytes);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static boolean verifyStringSignature(String signedContent, byte[] signature) {
    return verifySignature(signedContent.getBytes(), signature);
  }

  public static boolean verifySignature(byte[] signedContent, byte[] signature) {
    RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
    signer.init(false, loadPublicKey());

    signer.update(signedContent, 0, signedContent.length);
    return signer.verifySignature(signature);
  }

}
