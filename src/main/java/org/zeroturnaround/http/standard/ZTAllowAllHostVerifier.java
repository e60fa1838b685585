package org.zeroturnaround.http.standard;

import org.zeroturnaround.bundled.org.apache.http.conn.ssl.AllowAllHostnameVerifier;

/**
 * Accepts any host name in a server certificate: for connections whose host names are not verified.
 */
public final class ZTAllowAllHostVerifier extends AllowAllHostnameVerifier {

  public static final ZTAllowAllHostVerifier INSTANCE = new ZTAllowAllHostVerifier();

  private ZTAllowAllHostVerifier() {
  }
}
