// Stand-in for the platform's TextConsoleBuilder: builds a console view of the project with the filters added.
package com.intellij.execution.filters;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TextConsoleBuilder {
  private final Project project;
  private final List<Filter> filters = new ArrayList<>();

  public TextConsoleBuilder(@NotNull Project project) {
    this.project = project;
  }

  public void filters(Filter @NotNull ... filters) {
    this.filters.addAll(List.of(filters));
  }

  public @NotNull ConsoleView getConsole() {
    // Always a viewer console here; the platform's builder makes one only after setViewer(true).
    ConsoleViewImpl console = new ConsoleViewImpl(project, true);
    filters.forEach(console::addMessageFilter);
    return console;
  }
}
