package org.zeroturnaround.http.standard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.bundled.org.apache.http.client.RedirectStrategy;
import org.zeroturnaround.http.HttpConstants;
import org.zeroturnaround.http.HttpProvider;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.http.ZTTrustStrategy;

/**
 * Requests through the JDK's HttpURLConnection, which takes the JVM's (and, with java.net.useSystemProxies, the OS's)
 * proxy settings. It follows redirects itself.
 */
public class HttpUrlConnectionProvider implements HttpProvider, HttpConstants {

  private boolean verifyHostnames = true;
  private SSLSocketFactory sslSocketFactory;

  @Override
  public Response executeRequest(String method, Request request) throws IOException, GeneralSecurityException {
    URL url = request.urlFor(method);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      if (connection instanceof HttpsURLConnection) {
        if (sslSocketFactory != null) {
          ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        }
        if (!verifyHostnames) {
          ((HttpsURLConnection) connection).setHostnameVerifier(ZTAllowAllHostVerifier.INSTANCE);
        }
      }
      if (request.getTimeout() != null) {
        connection.setConnectTimeout(request.getTimeout());
        connection.setReadTimeout(request.getTimeout());
      }
      connection.setRequestMethod(method);
      for (Request.Pair header : request.getHeaders()) {
        connection.setRequestProperty(header.key, header.value);
      }
      if (POST.equals(method)) {
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        try {
          out.write(request.urlEncodedParams().getBytes(StandardCharsets.UTF_8));
        } finally {
          out.close();
        }
      }
      int status = connection.getResponseCode();
      InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      String body = "";
      if (in != null) {
        try {
          body = IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
          in.close();
        }
      }
      return new Response(status, body);
    } finally {
      connection.disconnect();
    }
  }

  @Override
  public void setVerifyHostnames(boolean verifyHostnames) {
    this.verifyHostnames = verifyHostnames;
  }

  /** Certificates the strategy trusts are accepted; the others are checked against its trust store (or the JDK's). */
  @Override
  public void setTrustStrategy(final ZTTrustStrategy trustStrategy) throws GeneralSecurityException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init((KeyStore) trustStrategy.getTrustStore());
    final X509TrustManager defaults = (X509TrustManager) factory.getTrustManagers()[0];
    TrustManager manager = new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaults.checkClientTrusted(chain, authType);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!trustStrategy.isTrusted(chain, authType)) {
          defaults.checkServerTrusted(chain, authType);
        }
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return defaults.getAcceptedIssuers();
      }
    };
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, new TrustManager[] { manager }, null);
    sslSocketFactory = context.getSocketFactory();
  }

  /** HttpURLConnection follows redirects by itself; an Apache redirect strategy does not apply to it. */
  @Override
  public void setRedirectStrategy(RedirectStrategy redirectStrategy) {
  }
}
