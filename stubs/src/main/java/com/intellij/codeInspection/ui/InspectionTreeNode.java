// Stand-in for the platform's InspectionTreeNode: a node of the inspection results tree.
package com.intellij.codeInspection.ui;

import java.util.ArrayList;
import java.util.List;

public abstract class InspectionTreeNode {
  private final InspectionTreeNode myParent;
  private final List<InspectionTreeNode> myChildren = new ArrayList<>();

  protected InspectionTreeNode(InspectionTreeNode parent) {
    myParent = parent;
    if (parent != null) parent.myChildren.add(this);
  }

  public InspectionTreeNode getParent() {
    return myParent;
  }

  public synchronized List<InspectionTreeNode> getChildren() {
    return new ArrayList<>(myChildren);
  }

  public abstract String getPresentableText();
}
