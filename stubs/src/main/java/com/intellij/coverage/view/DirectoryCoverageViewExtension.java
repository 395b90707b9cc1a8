// Stand-in for the platform's DirectoryCoverageViewExtension: a coverage view by folders and files: a node's children are
// those of its folder.
package com.intellij.coverage.view;

import com.intellij.coverage.CoverageAnnotator;
import com.intellij.coverage.CoverageSuitesBundle;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class DirectoryCoverageViewExtension extends CoverageViewExtension {
  public DirectoryCoverageViewExtension(Project project, CoverageAnnotator annotator, CoverageSuitesBundle suitesBundle) {
    super(project, annotator, suitesBundle);
  }

  @Override
  public List<AbstractTreeNode<?>> getChildrenNodes(AbstractTreeNode node) {
    return new ArrayList<AbstractTreeNode<?>>(node.getChildren());
  }
}
