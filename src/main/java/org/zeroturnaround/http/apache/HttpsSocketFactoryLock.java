/*
 * Builds TLS socket factories for the bundled Apache HTTP client from a trust strategy, a hostname
 * verifier and an optional trust store. Both getFactory overloads are synchronized on the class,
 * so factories are built one at a time, and the two-argument form passes a null trust store. Each
 * call creates a fresh SSLContext, tests which of TLSv1.2, TLSv1.1 and TLSv1 it supports, and
 * limits the factory to those.
 */
package org.zeroturnaround.http.apache;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.zeroturnaround.bundled.org.apache.http.conn.ssl.SSLContexts;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.SSLSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.TrustStrategy;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.X509HostnameVerifier;

public class HttpsSocketFactoryLock {

  public synchronized static SSLSocketFactory getFactory(
      TrustStrategy trustStrategy, 
      X509HostnameVerifier hostnameVerifier
  ) throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
    
    return HttpsSocketFactoryLock.getFactory(trustStrategy, hostnameVerifier, null);
  }

  public synchronized static SSLSocketFactory getFactory(
    TrustStrategy trustStrategy, 
    X509HostnameVerifier hostnameVerifier,
    KeyStore trustStore
  ) throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {

    SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(trustStore, trustStrategy).useTLS().build();
    String[]   sslProtocols = getCustomSslProtocols(sslContext);

    // The null cipher suite argument leaves the socket's default suites in effect.
    return new SSLSocketFactory(sslContext.getSocketFactory(), sslProtocols, null, hostnameVerifier);
  }

  private static String[] getCustomSslProtocols(SSLContext sslContex) {
    try {
      return filterSslProtocols(sslContex, "TLSv1.2", "TLSv1.1", "TLSv1");
    } catch (IOException ex) {
      // A failure to create or close the probe socket becomes an unchecked exception, which keeps
      // IOException off getFactory's signature.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  // Keeps only the protocols that a socket of the given context accepts.
  private static String[] filterSslProtocols(SSLContext sslContext, String... srcProtocols) throws IOException {
    SSLSocket sslSocketCheck = (SSLSocket) sslContext.getSocketFactory().createSocket();
    try {
      List<String> outProtocols = new ArrayList<>(Arrays.asList(srcProtocols));
      Iterator<String> itProt = outProtocols.iterator();
      while(itProt.hasNext()) {
        String protocol = itProt.next();
        try {
          // A protocol the socket rejects throws here and is removed through the iterator. The
          // survivors keep the order TLSv1.2, TLSv1.1, TLSv1, and the result is empty if all three
          // are rejected.
          sslSocketCheck.setEnabledProtocols(new String[]{protocol});
        } catch (Exception e) {
          itProt.remove();
        }
      }
      return outProtocols.toArray(new String[outProtocols.size()]);
    } finally {
      sslSocketCheck.close();
    }
  }
}
