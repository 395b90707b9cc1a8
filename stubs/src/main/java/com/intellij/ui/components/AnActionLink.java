// Stand-in for the platform's AnActionLink: a link that performs an action when clicked.
package com.intellij.ui.components;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class AnActionLink extends ActionLink {
  public AnActionLink(String text, AnAction action) {
    super(text, event -> action.actionPerformed(new AnActionEvent(null)));
  }
}
