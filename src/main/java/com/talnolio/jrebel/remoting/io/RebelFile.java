package com.talnolio.jrebel.remoting.io;


import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.codec.digest.DigestUtils;

/**
 * A local file together with the path it has on the remote server. The source is null for a file
 * that exists only on the server.
 */
public class RebelFile {

  private final Source source;
  private final ResType resType;
  private final String remotePath;

  public RebelFile(@Nullable File file, ResType resType, String remotePath) {
    this.source = file == null ? null : new Source(file);
    this.resType = resType;
    this.remotePath = remotePath;
  }

  public @Nullable Source getSource() {
    return source;
  }

  public ResType getResType() {
    return resType;
  }

  public String getRemotePath() {
    return remotePath;
  }

  public RemotePathKey getRemotePathKey() {
    return new RemotePathKey(resType, remotePath);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof RebelFile && getRemotePathKey().equals(((RebelFile) obj).getRemotePathKey());
  }

  @Override
  public int hashCode() {
    return getRemotePathKey().hashCode();
  }

  @Override
  public String toString() {
    return getRemotePathKey() + (source == null ? "" : " <- " + source.getPath());
  }

  /**
   * The local file: its content, SHA-1 hash and modification time.
   */
  public static class Source {
    private final File file;

    Source(File file) {
      this.file = file;
    }

    public String getPath() {
      return file.getAbsolutePath();
    }

    public long lastModified() {
      return file.lastModified();
    }

    public InputStream getInputStream() throws IOException {
      return new FileInputStream(file);
    }

    /**
     * @return the hex SHA-1 of the content, or null if the file can't be read
     */
    public @Nullable String getHash() {
      try {
        try (InputStream in = new FileInputStream(file)) {
          return DigestUtils.sha1Hex(in);
        }
      } catch (IOException e) {
        return null;
      }
    }
  }
}
