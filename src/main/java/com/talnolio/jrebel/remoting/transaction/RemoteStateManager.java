package com.talnolio.jrebel.remoting.transaction;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per project and server URL, the deployment id the server gave and the hashes of the files sent to it
 * (absolute path -> hash). Kept for the IDE session.
 */
public class RemoteStateManager<T> {

  private final Map<T, Map<URI, String>> deploymentIds = new ConcurrentHashMap<T, Map<URI, String>>();
  private final Map<T, Map<URI, Map<String, String>>> hashCaches = new ConcurrentHashMap<T, Map<URI, Map<String, String>>>();

  public String getDeploymentId(T project, URI url) {
    return perProject(deploymentIds, project).get(url);
  }

  public void setDeploymentId(T project, URI url, String deploymentId) {
    perProject(deploymentIds, project).put(url, deploymentId);
  }

  public Map<String, String> getHashCache(T project, URI url) {
    return perProject(hashCaches, project).computeIfAbsent(url, u -> new ConcurrentHashMap<String, String>());
  }

  private static <T, V> Map<URI, V> perProject(Map<T, Map<URI, V>> map, T project) {
    return map.computeIfAbsent(project, p -> new ConcurrentHashMap<URI, V>());
  }
}
