package com.talnolio.jrebel.remoting.io;

/**
 * Identifies a file on the remote server: its resource type and remote path.
 */
public final class RemotePathKey {

  private final ResType resType;
  private final String remotePath;

  public RemotePathKey(ResType resType, String remotePath) {
    this.resType = resType;
    this.remotePath = remotePath;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RemotePathKey)) {
      return false;
    }
    RemotePathKey other = (RemotePathKey) obj;
    return resType == other.resType && remotePath.equals(other.remotePath);
  }

  @Override
  public int hashCode() {
    return 31 * resType.hashCode() + remotePath.hashCode();
  }

  @Override
  public String toString() {
    return resType + ":" + remotePath;
  }
}
