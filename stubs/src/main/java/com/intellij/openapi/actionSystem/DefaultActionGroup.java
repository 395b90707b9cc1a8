// Stand-in for the platform's DefaultActionGroup: a group holding its actions in order.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> myActions = new ArrayList<>();

  public DefaultActionGroup() {
  }

  public DefaultActionGroup(AnAction @NotNull ... actions) {
    for (AnAction action : actions) add(action);
  }

  public DefaultActionGroup(@NotNull List<? extends AnAction> actions) {
    for (AnAction action : actions) add(action);
  }

  public final void add(@NotNull AnAction action) {
    add(action, Constraints.LAST);
  }

  /**
   * Duplicates and the group itself are added with no check in this stub, unlike the platform's
   * group, which refuses both.
   */
  public final void add(@NotNull AnAction action, @NotNull Constraints constraints) {
    if (constraints.myAnchor == Anchor.FIRST) myActions.add(0, action);
    else myActions.add(action);
  }

  public final void addAction(@NotNull AnAction action) {
    add(action);
  }

  public final void remove(@NotNull AnAction action) {
    myActions.remove(action);
  }

  public AnAction @NotNull [] getChildActionsOrStubs() {
    return myActions.toArray(new AnAction[0]);
  }

  public int getChildrenCount() {
    return myActions.size();
  }
}
