package org.zeroturnaround.http;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * SSL/TLS trust strategy. Allows SSL/TLS certificate fail configuration. However, it is not recommended to
 * turn off certificate chain trusting as this could potentially compromise your security.
 */
public interface ZTTrustStrategy {

  /**
   * Turns off all TLS/SSL certificate path trust requirement checks. <b>Insecure</b>.
   */
  public static final ZTTrustStrategy TRUST_ALL = new ZTTrustStrategy() {

    @Override
    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      return true;
    }

    @Override
    public KeyStore getTrustStore() {
      return null;
    }

  };

  /**
   * @param chain the peer certificate chain
   * @param authType the authentication type based on the client certificate
   * @return true if the certificate can be trusted without verification by the trust manager, false otherwise.
   * @throws CertificateException thrown if the certificate is not trusted or invalid.
   * @see javax.net.ssl.X509TrustManager#checkServerTrusted(X509Certificate[], java.lang.String)
   */
  public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException;

  public KeyStore getTrustStore();
}
