// Stand-in for the platform's ToolWindowViewModelExtractor: an extension that extracts the tool windows it applies to in its mode.
package com.intellij.ui.viewModel.extraction;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

public interface ToolWindowViewModelExtractor {
  ExtensionPointName<ToolWindowViewModelExtractor> EP_NAME = ExtensionPointName.create("com.intellij.toolWindowViewModelExtractor");

  boolean isApplicable(String toolWindowId, Project project);

  ToolWindowExtractorMode getMode();
}
