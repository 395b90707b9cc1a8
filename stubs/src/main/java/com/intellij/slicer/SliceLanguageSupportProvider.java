// Stand-in for the platform's SliceLanguageSupportProvider (extension point com.intellij.lang.sliceProvider, by
// language): a language's data-flow slice: the expression at the caret, its root node, how nodes are drawn.
package com.intellij.slicer;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.psi.PsiElement;

public interface SliceLanguageSupportProvider {
  SliceUsage createRootUsage(PsiElement element, SliceAnalysisParams params);

  PsiElement getExpressionAtCaret(PsiElement atCaret, boolean dataFlowToThis);

  PsiElement getElementForDescription(PsiElement element);

  SliceUsageCellRendererBase getRenderer();

  void startAnalyzeLeafValues(AbstractTreeStructure structure, Runnable finalRunnable);

  void startAnalyzeNullness(AbstractTreeStructure structure, Runnable finalRunnable);

  void registerExtraPanelActions(DefaultActionGroup group, SliceTreeBuilder builder);
}
