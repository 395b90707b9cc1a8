// Stand-in for the platform's AnAction: something a user can do from a menu, toolbar or popup.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
  private final String text;

  protected AnAction() {
    this(null);
  }

  protected AnAction(String text) {
    this.text = text;
  }

  public abstract void actionPerformed(AnActionEvent e);

  /** Updates how the action shows for the event; by default it stays as it is. */
  public void update(AnActionEvent e) {
  }
}
