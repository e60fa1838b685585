/*
 * Creates a proxy holder for a destination; the result is never null.
 */
package com.talnolio.http.proxy;

import javax.annotation.Nonnull;

public interface ProxyInitializer {

  @Nonnull
  HttpProxyHolder create(ProxySource.Destination destinationUrl);
}
