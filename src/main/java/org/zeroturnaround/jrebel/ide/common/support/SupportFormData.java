/*
 * Holds a support request's comment, email and attached files, set once in the constructor and
 * read back through getters.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class SupportFormData {

  private final String comment;
  private final String email;
  private final File[] files;

  public SupportFormData(@NotNull String comment, @NotNull String email, @NotNull File[] files) {
    this.comment = comment;
    this.email = email;
    this.files = files;
  }

  @NotNull
  public String getComment() {
    return comment;
  }

  @NotNull
  public String getEmail() {
    return email;
  }

  @NotNull
  public File[] getFiles() {
    // Returns a shallow copy, so callers cannot replace entries in the stored array; the File
    // objects themselves are shared.
    return files.clone();
  }
}
