package com.talnolio.jrebel.remoting;

import java.net.URI;

import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * A remote JRebel server: its URL, and the server password and HTTP Basic credentials when used.
 */
public class RemoteServerConfiguration {

  private String name;
  private URI url;
  private boolean syncEnabled = true;
  /** seconds; 0 for the HTTP client's default */
  private int timeout;
  private boolean useServerAuthentication;
  private String serverAuthenticationPassword;
  private boolean useHttpBasicAuthentication;
  private String httpBasicAuthenticationUser;
  private String httpBasicAuthenticationPassword;

  /**
   * @return the URL, or null if the text is not an absolute http(s) URL
   */
  public static @Nullable URI parseUrl(@Nullable String text) {
    try {
      URI uri = new URI(text == null ? "" : text.trim());
      return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null ? uri : null;
    } catch (Exception e) {
      return null;
    }
  }

  public String getNameOrUrl() {
    return name != null && name.length() > 0 ? name : String.valueOf(url);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public URI getUrl() {
    return url;
  }

  public void setUrl(URI url) {
    this.url = url;
  }

  public boolean isSyncEnabled() {
    return syncEnabled;
  }

  public void setSyncEnabled(boolean syncEnabled) {
    this.syncEnabled = syncEnabled;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public boolean isUseServerAuthentication() {
    return useServerAuthentication;
  }

  public void setUseServerAuthentication(boolean useServerAuthentication) {
    this.useServerAuthentication = useServerAuthentication;
  }

  public String getServerAuthenticationPassword() {
    return serverAuthenticationPassword;
  }

  public void setServerAuthenticationPassword(String serverAuthenticationPassword) {
    this.serverAuthenticationPassword = serverAuthenticationPassword;
  }

  public boolean isUseHttpBasicAuthentication() {
    return useHttpBasicAuthentication;
  }

  public void setUseHttpBasicAuthentication(boolean useHttpBasicAuthentication) {
    this.useHttpBasicAuthentication = useHttpBasicAuthentication;
  }

  public String getHttpBasicAuthenticationUser() {
    return httpBasicAuthenticationUser;
  }

  public void setHttpBasicAuthenticationUser(String httpBasicAuthenticationUser) {
    this.httpBasicAuthenticationUser = httpBasicAuthenticationUser;
  }

  public String getHttpBasicAuthenticationPassword() {
    return httpBasicAuthenticationPassword;
  }

  public void setHttpBasicAuthenticationPassword(String httpBasicAuthenticationPassword) {
    this.httpBasicAuthenticationPassword = httpBasicAuthenticationPassword;
  }

  @SuppressWarnings("unchecked")
  JSONObject toJson() {
    JSONObject json = new JSONObject();
    json.put("name", name);
    json.put("url", url == null ? null : url.toString());
    json.put("syncEnabled", syncEnabled);
    json.put("timeout", timeout);
    json.put("useServerAuthentication", useServerAuthentication);
    json.put("serverAuthenticationPassword", serverAuthenticationPassword);
    json.put("useHttpBasicAuthentication", useHttpBasicAuthentication);
    json.put("httpBasicAuthenticationUser", httpBasicAuthenticationUser);
    json.put("httpBasicAuthenticationPassword", httpBasicAuthenticationPassword);
    return json;
  }

  static RemoteServerConfiguration fromJson(JSONObject json) {
    RemoteServerConfiguration c = new RemoteServerConfiguration();
    c.name = (String) json.get("name");
    c.url = json.get("url") == null ? null : URI.create((String) json.get("url"));
    c.syncEnabled = Boolean.TRUE.equals(json.get("syncEnabled"));
    c.timeout = json.get("timeout") == null ? 0 : ((Number) json.get("timeout")).intValue();
    c.useServerAuthentication = Boolean.TRUE.equals(json.get("useServerAuthentication"));
    c.serverAuthenticationPassword = (String) json.get("serverAuthenticationPassword");
    c.useHttpBasicAuthentication = Boolean.TRUE.equals(json.get("useHttpBasicAuthentication"));
    c.httpBasicAuthenticationUser = (String) json.get("httpBasicAuthenticationUser");
    c.httpBasicAuthenticationPassword = (String) json.get("httpBasicAuthenticationPassword");
    return c;
  }

  @Override
  public String toString() {
    return getNameOrUrl();
  }
}
