package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.configuration.Dir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks a configured directory on disk; a file's remote path is its path in the directory, under the
 * link target for web resources. The include/exclude patterns apply to the path in the directory.
 */
public class FileSystemBasedNavigator implements FileNavigator {

  private final Dir dir;

  public FileSystemBasedNavigator(Dir dir) {
    this.dir = dir;
  }

  public List<RebelFile> getFiles() {
    List<RebelFile> files = new ArrayList<RebelFile>();
    walk(dir.getFile(), "", files);
    return files;
  }

  private void walk(File folder, String prefix, List<RebelFile> files) {
    File[] children = folder.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      String path = prefix + child.getName();
      if (child.isDirectory()) {
        walk(child, path + "/", files);
      } else if (dir.getPattern().matches(path)) {
        String link = dir.getLinkPath();
        files.add(new RebelFile(child, dir.getResType(), link == null || link.isEmpty() ? path : link + "/" + path));
      }
    }
  }
}
