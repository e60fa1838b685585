package com.talnolio.jrebel.ide.common;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The running IDE as the shared code sees it: its settings storage and its modules (projects).
 * The IDE's start-up sets the instance.
 */
public abstract class IdeInstance {

  private static volatile IdeInstance instance;

  private final IdeStorage storage;

  protected IdeInstance(@NotNull IdeStorage storage) {
    this.storage = storage;
  }

  public static IdeInstance getInstance() {
    return instance;
  }

  public static void setInstance(IdeInstance ideInstance) {
    instance = ideInstance;
  }

  /** The IDE-wide settings. */
  @NotNull
  public IdeStorage storage() {
    return storage;
  }

  /** The modules (projects) open in the IDE now. */
  public abstract List<IdeModule> getModules();

  /** Whether switching modules to external rebel.xml generation is turned off IDE-wide (JDeveloper has no such switch). */
  public boolean isExternalAutoconvertDisabled() { return false; }
}
