// Stand-in for the platform's ConsoleFilterProvider: hands the filters it gives for a project to every console of it
// (registered as com.intellij.consoleFilterProvider).
package com.intellij.execution.filters;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public interface ConsoleFilterProvider {
  ExtensionPointName<ConsoleFilterProvider> FILTER_PROVIDERS = ExtensionPointName.create("com.intellij.consoleFilterProvider");

  Filter @NotNull [] getDefaultFilters(@NotNull Project project);
}
