// Stand-in for the platform's Executor: a way of running a configuration (run, debug), by id.
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public abstract class Executor {
  @NotNull
  public abstract String getId();
}
