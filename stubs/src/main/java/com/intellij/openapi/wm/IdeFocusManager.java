// Stand-in for the platform's IdeFocusManager: moves the keyboard focus to a component (Swing's own focus request).
package com.intellij.openapi.wm;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;

public final class IdeFocusManager {
  private static final IdeFocusManager INSTANCE = new IdeFocusManager();

  public static IdeFocusManager findInstance() {
    return INSTANCE;
  }

  public static IdeFocusManager getInstance(com.intellij.openapi.project.Project project) {
    return INSTANCE;
  }

  public static IdeFocusManager getGlobalInstance() {
    return INSTANCE;
  }

  public void requestFocus(@NotNull Component component, boolean forced) {
    component.requestFocusInWindow();
  }

  public void doWhenFocusSettlesDown(@NotNull Runnable runnable) {
    // Runs at once; the platform waits until pending focus requests settle.
    runnable.run();
  }
}
