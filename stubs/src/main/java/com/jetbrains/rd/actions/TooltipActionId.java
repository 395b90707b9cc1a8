// Stand-in for the platform's TooltipActionId: the protocol's name of an action a tooltip shows, with its text.
package com.jetbrains.rd.actions;

public final class TooltipActionId {
  public final String myActionText;

  public TooltipActionId(String actionText) {
    myActionText = actionText;
  }
}
