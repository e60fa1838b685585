/*
 * Builds HTTPS socket factories for the bundled Apache HttpClient. The SSL context trusts the
 * given trust store under the given strategy, and its sockets may use only TLSv1, TLSv1.1 or
 * TLSv1.2. The supported protocols come from the runtime's SSL parameters, or from probing an
 * unconnected socket on older runtimes.
 */
package com.talnolio.http.apache;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.zeroturnaround.bundled.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.SSLContexts;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.TrustStrategy;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Creates {@link SSLConnectionSocketFactory} instances restricted to TLS protocols.
 */
public class HttpsSocketFactoryLock {

  /**
   * Synchronized on the class, so concurrent callers build factories one at a time; no
   * cipher-suite list is passed to the factory.
   */
  public static synchronized SSLConnectionSocketFactory getFactory(TrustStrategy trustStrategy, X509HostnameVerifier verifier, KeyStore trustStore) throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
    SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(trustStore, trustStrategy).build();
    String[] protocols = getCustomSslProtocols(sslContext);
    return new SSLConnectionSocketFactory(
      sslContext.getSocketFactory(),
      protocols,
      null,
      verifier);
  }

  private static String[] getCustomSslProtocols(SSLContext sslContext) {
    // The LinkedHashSet keeps the context's own order, so supported [SSLv3, TLSv1, TLSv1.1,
    // TLSv1.2] becomes [TLSv1, TLSv1.1, TLSv1.2]; if nothing matches, the array is empty.
    Set<String> supportedProtocols = new LinkedHashSet<String>(Arrays.asList(getSupportedProtocols(sslContext)));
    supportedProtocols.retainAll(Arrays.asList("TLSv1.2", "TLSv1.1", "TLSv1")); // Disable old SSL protocols.
    return supportedProtocols.toArray(new String[0]);
  }

  private static String[] getSupportedProtocols(SSLContext sslContext) {
    try {
      return sslContext.getSupportedSSLParameters().getProtocols();
    } catch (NoSuchMethodError oldJavaError) {
      // Reached when the running class library lacks getSupportedSSLParameters, which surfaces as
      // an Error rather than an exception.
      return getSupportedProtocols15(sslContext);
    }
  }

  private static String[] getSupportedProtocols15(SSLContext sslContext) {
    try {
      // Fallback for Java versions without SSLContext.getSupportedSSLParameters()
      SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
      try {
        return socket.getSupportedProtocols();
      } finally {
        // The probe socket is never connected and is closed even if reading its protocols fails.
        socket.close();
      }
    } catch (IOException logOrIgnore) {
      // Wraps the failure as unchecked, so callers of getFactory see IllegalStateException rather
      // than IOException.
      throw new IllegalStateException(logOrIgnore.getMessage(), logOrIgnore);
    }
  }
}
