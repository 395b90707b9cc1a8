// Stand-in for the platform's ToolWindowExtractorEP: a descriptor's fixed extractor mode for one tool window id.
package com.intellij.ui.viewModel.extraction;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.xmlb.annotations.Attribute;

public final class ToolWindowExtractorEP {
  public static final ExtensionPointName<ToolWindowExtractorEP> EP_NAME = ExtensionPointName.create("com.intellij.toolWindowExtractorMode");

  @Attribute("id")
  public String id;

  @Attribute("mode")
  public String modeName;

  public ToolWindowExtractorMode getMode() {
    return ToolWindowExtractorMode.valueOf(modeName);
  }
}
