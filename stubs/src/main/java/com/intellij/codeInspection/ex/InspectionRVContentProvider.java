// Stand-in for the platform's InspectionRVContentProvider: fills a tool's node of the results tree with the nodes
// it found problems on.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.ui.InspectionToolPresentation;
import com.intellij.codeInspection.ui.InspectionTreeModel;
import com.intellij.codeInspection.ui.InspectionTreeNode;

public class InspectionRVContentProvider {
  public void appendToolNodeContent(GlobalInspectionContextImpl context, InspectionToolWrapper<?, ?> wrapper, InspectionTreeNode toolNode,
                                    boolean showStructure, boolean groupBySeverity) {
    InspectionToolPresentation presentation = context.getPresentation(wrapper);
    InspectionTreeModel model = context.getView().getTree().getInspectionTreeModel();
    for (RefEntity entity : presentation.getProblemElements().keySet()) {
      presentation.createRefNode(entity, model, toolNode);
    }
  }
}
