// Stand-in for the platform's mod-command Presentation: the name and priority under which an action is offered.
package com.intellij.modcommand;

import com.intellij.codeInsight.intention.PriorityAction;

public record Presentation(String name, PriorityAction.Priority priority) {
  public static Presentation of(String name) {
    return new Presentation(name, PriorityAction.Priority.NORMAL);
  }

  public Presentation withPriority(PriorityAction.Priority priority) {
    return new Presentation(name, priority);
  }
}
