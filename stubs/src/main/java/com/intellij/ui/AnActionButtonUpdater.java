// Stand-in for the platform's AnActionButtonUpdater: tells whether a toolbar decorator's button is enabled now.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;

public interface AnActionButtonUpdater {
  boolean isEnabled(AnActionEvent e);
}
