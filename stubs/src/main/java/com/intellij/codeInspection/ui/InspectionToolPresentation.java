// Stand-in for the platform's InspectionToolPresentation: how one tool's results show in the results view.
package com.intellij.codeInspection.ui;

import com.intellij.codeInspection.CommonProblemDescriptor;
import com.intellij.codeInspection.InspectionToolResultExporter;
import com.intellij.codeInspection.QuickFix;
import com.intellij.codeInspection.ex.HTMLComposerImpl;
import com.intellij.codeInspection.ex.InspectionRVContentProvider;
import com.intellij.codeInspection.ex.QuickFixAction;
import com.intellij.codeInspection.reference.RefEntity;

import javax.swing.JComponent;

public interface InspectionToolPresentation extends InspectionToolResultExporter {
  void updateContent();

  HTMLComposerImpl getComposer();

  QuickFixAction[] getQuickFixes(RefEntity... refElements);

  void patchToolNode(InspectionTreeNode node, InspectionRVContentProvider provider, boolean showStructure, boolean groupByStructure);

  RefElementNode createRefNode(RefEntity entity, InspectionTreeModel model, InspectionTreeNode parent);

  void ignoreElement(RefEntity refEntity);

  void cleanup();

  QuickFix<?> findQuickFixes(CommonProblemDescriptor descriptor, RefEntity entity, String hint);

  JComponent getCustomPreviewPanel(RefEntity entity);

  boolean showProblemCount();
}
