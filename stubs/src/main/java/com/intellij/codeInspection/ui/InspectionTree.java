// Stand-in for the platform's InspectionTree: the results tree and the nodes selected in it. The host shows no
// results window, so nothing is selected.
package com.intellij.codeInspection.ui;

import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class InspectionTree {
  private final InspectionTreeModel myModel = new InspectionTreeModel();

  public InspectionTreeModel getInspectionTreeModel() {
    return myModel;
  }

  /**
   * Always empty in this stub, unlike the platform, which gives the nodes selected in the tree.
   */
  public static RefEntity[] getSelectedRefElements(AnActionEvent e) {
    return new RefEntity[0];
  }
}
