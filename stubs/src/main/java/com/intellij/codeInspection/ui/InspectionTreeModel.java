// Stand-in for the platform's InspectionTreeModel: the nodes of the results tree, one custom node for each tool.
package com.intellij.codeInspection.ui;

import com.intellij.codeInspection.ex.InspectionToolWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class InspectionTreeModel {
  private final Map<InspectionToolWrapper<?, ?>, InspectionTreeNode> myCustomNodes = new HashMap<>();

  /** The tool's node, made by the supplier the first time. */
  @SuppressWarnings("unchecked")
  public synchronized <T extends InspectionTreeNode> T createCustomNode(InspectionToolWrapper<?, ?> toolWrapper, Supplier<T> supplier,
                                                                      InspectionTreeNode parent) {
    return (T)myCustomNodes.computeIfAbsent(toolWrapper, wrapper -> supplier.get());
  }
}
