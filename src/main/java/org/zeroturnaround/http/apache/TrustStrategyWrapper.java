/*
 * Adapts a ZTTrustStrategy to the bundled Apache TrustStrategy interface, which
 * HttpsSocketFactoryLock.getFactory accepts; isTrusted forwards the certificate chain and auth
 * type unchanged and returns the wrapped strategy's answer.
 */
package org.zeroturnaround.http.apache;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.zeroturnaround.bundled.org.apache.http.conn.ssl.TrustStrategy;
import org.zeroturnaround.http.ZTTrustStrategy;

public class TrustStrategyWrapper implements TrustStrategy {

  private final ZTTrustStrategy trustStrategy;

  public TrustStrategyWrapper(ZTTrustStrategy trustStrategy) {
    super();
    this.trustStrategy = trustStrategy;
  }

  @Override
  public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    return trustStrategy.isTrusted(chain, authType);
  }

}
