package org.zeroturnaround.http;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.zeroturnaround.bundled.org.apache.http.client.RedirectStrategy;

public interface HttpProvider {

  public Response executeRequest(String method, Request request) throws IOException, GeneralSecurityException;

  /**
   * @param verifyHostnames whether HttpClient implementation should reject SSL connections that do not match content-provided
   *          hostname to HTTP URL hostname.
   * @see org.zeroturnaround.bundled.org.apache.http.conn.ssl.SSLSocketFactory#BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
   */
  public void setVerifyHostnames(boolean verifyHostnames);

  /**
   * @param trustStrategy whether HttpClient implementation should reject SSL connections where HTTP endpoint uses certificate
   *          signed by untrusted issuer.
   */
  public void setTrustStrategy(ZTTrustStrategy trustStrategy) throws GeneralSecurityException;

  public void setRedirectStrategy(RedirectStrategy redirectStrategy);
}
