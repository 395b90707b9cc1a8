// Stand-in for the platform's RunnerLayoutUi: the tabbed layout of a run or tool view; it makes the contents it is given
// (no screen here, so nothing is laid out).
package com.intellij.execution.ui;

import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.ui.content.Content;

import javax.swing.Icon;
import javax.swing.JComponent;

public final class RunnerLayoutUi {
  public Content createContent(String contentId, JComponent component, String displayName, Icon icon, JComponent toFocus) {
    // Drops id, icon and focus target; the platform keeps them.
    return new Content(component, displayName);
  }

  public Content addContent(Content content, int defaultTabId, PlaceInGrid defaultPlace, boolean defaultIsMinimized) {
    return content;
  }

  public static final class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory getInstance(Project project) {
      return INSTANCE;
    }

    public RunnerLayoutUi create(String runnerId, String runnerTitle, String sessionName, Disposable parent) {
      return new RunnerLayoutUi();
    }
  }
}
