// Stand-in for the platform's ProcessListener: told when a process starts, prints text and ends.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

public interface ProcessListener extends EventListener {
  default void startNotified(@NotNull ProcessEvent event) {
  }

  default void processTerminated(@NotNull ProcessEvent event) {
  }

  default void processWillTerminate(@NotNull ProcessEvent event, boolean willBeDestroyed) {
  }

  default void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
  }
}
