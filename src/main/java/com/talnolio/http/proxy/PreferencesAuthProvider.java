/*
 * Keeps proxy credentials in the preferences store under per-host keys. Lookups read a snapshot,
 * and each success or failure report writes or removes both keys in one transaction.
 */
package com.talnolio.http.proxy;

import com.talnolio.javarebel.conf.RebelFileLayout;

import java.net.PasswordAuthentication;

import org.zeroturnaround.bundled.org.apache.http.HttpHost;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public class PreferencesAuthProvider implements ProxyAuthProvider, ProxyAuthStorage {

  @Override
  public PasswordAuthentication getAuthenticationFor(HttpHost proxy) {
    PreferencesSnapshot pref = preferences().snapshot();
    String user = pref.get(getKeyUser(proxy), "");
    // A missing user key means no credentials, but a missing password still yields an empty char
    // array.
    if (user.isEmpty()) {
      return null;
    }
    String password = pref.get(getKeyPassword(proxy), "");
    return new PasswordAuthentication(user, password.toCharArray());
  }

  @Override
  public void authSucceeded(HttpHost proxy, PasswordAuthentication auth) {
    preferences().run(new PreferencesTransaction()
      .put(getKeyUser(proxy), auth.getUserName())
      .put(getKeyPassword(proxy), new String(auth.getPassword())));
  }

  @Override
  public void authFailed(HttpHost proxy) {
    // Discards both stored values so the same credentials are not offered again for this proxy.
    preferences().run(new PreferencesTransaction()
      .remove(getKeyUser(proxy))
      .remove(getKeyPassword(proxy)));
  }

  private String getKeyUser(HttpHost proxy) {
    return getKeyBase(proxy) + "_u";
  }

  private String getKeyPassword(HttpHost proxy) {
    return getKeyBase(proxy) + "_p";
  }

  private String getKeyBase(HttpHost proxy) {
    // For example, host proxy.local on port 8080 gives auth_proxy.local:8080, and the keys
    // auth_proxy.local:8080_u and auth_proxy.local:8080_p.
    return String.format("auth_%s:%d", proxy.getHostName(), proxy.getPort());
  }

  private static Preferences preferences() {
    // Fetched anew on every call, so each operation uses the store for the current preferred
    // metadata directory.
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
  }
}
