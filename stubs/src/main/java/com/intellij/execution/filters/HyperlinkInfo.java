// Stand-in for the platform's HyperlinkInfo: what clicking a link in a console does.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public interface HyperlinkInfo {
  void navigate(@NotNull Project project);

  /** Whether "next/previous occurrence" in the console stops at the link. */
  default boolean includeInOccurenceNavigation() {
    return true;
  }
}
