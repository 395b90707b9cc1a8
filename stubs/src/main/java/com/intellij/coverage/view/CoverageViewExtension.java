// Stand-in for the platform's CoverageViewExtension: what the coverage view shows of a suite bundle: the children of a node.
package com.intellij.coverage.view;

import com.intellij.coverage.CoverageAnnotator;
import com.intellij.coverage.CoverageSuitesBundle;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;

import java.util.List;

public abstract class CoverageViewExtension {
  protected final Project myProject;
  protected final CoverageAnnotator myAnnotator;
  protected final CoverageSuitesBundle mySuitesBundle;

  protected CoverageViewExtension(Project project, CoverageAnnotator annotator, CoverageSuitesBundle suitesBundle) {
    myProject = project;
    myAnnotator = annotator;
    mySuitesBundle = suitesBundle;
  }

  public abstract List<AbstractTreeNode<?>> getChildrenNodes(AbstractTreeNode node);
}
