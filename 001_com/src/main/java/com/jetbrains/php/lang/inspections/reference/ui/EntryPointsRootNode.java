package com.jetbrains.php.lang.inspections.reference.ui;

import com.intellij.codeInspection.ex.GlobalInspectionContextImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.codeInspection.ui.InspectionTreeNode;
import org.jetbrains.annotations.NotNull;

/**
 * The node of the dead-code results that holds the entry points (the declarations that count as used), under the
 * dead-code tool's node.
 */
public final class EntryPointsRootNode extends InspectionTreeNode {
  /**
   * The wrapper is kept only to supply the node's text.
   */
  @NotNull private final InspectionToolWrapper<?, ?> myToolWrapper;

  public EntryPointsRootNode(@NotNull InspectionToolWrapper<?, ?> toolWrapper, @NotNull GlobalInspectionContextImpl context,
                             @NotNull InspectionTreeNode parent) {
    super(parent);
    myToolWrapper = toolWrapper;
  }

  @Override
  public String getPresentableText() {
    // The node shows the tool's display name, so it reads the same as the tool it belongs to.
    return myToolWrapper.getDisplayName();
  }
}
