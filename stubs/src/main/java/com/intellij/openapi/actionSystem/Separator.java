// Stand-in for the platform's Separator: a divider between groups of actions; performing it does nothing.
package com.intellij.openapi.actionSystem;

public final class Separator extends AnAction {
  private static final Separator INSTANCE = new Separator();

  public static Separator create() {
    return INSTANCE;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
