// Stand-in for the platform's ActionGroup: an action that stands for a group of actions; performing it does nothing.
package com.intellij.openapi.actionSystem;

public abstract class ActionGroup extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
  }

  /** The actions the group holds for the event (none by default). */
  public AnAction[] getChildren(AnActionEvent e) {
    return EMPTY_ARRAY;
  }
}
