/*
 * Connects PHP code to the IDE's dataflow slicing. It picks the expression to slice from the caret
 * and wraps it in a root PhpSliceUsage. It maps references to their resolved targets for
 * descriptions and supplies the tree renderer. Leaf-value and nullness analysis do no work here:
 * their callbacks run the completion runnable at once.
 */
package com.jetbrains.php.slicer;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.psi.PsiElement;
import com.intellij.slicer.SliceAnalysisParams;
import com.intellij.slicer.SliceLanguageSupportProvider;
import com.intellij.slicer.SliceTreeBuilder;
import com.intellij.slicer.SliceUsage;
import com.intellij.slicer.SliceUsageCellRendererBase;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSliceProvider implements SliceLanguageSupportProvider {
  @Override
  public @NotNull SliceUsage createRootUsage(@NotNull PsiElement element, @NotNull SliceAnalysisParams params) {
    // The root usage carries the analysis params; child usages get theirs from a parent usage
    // instead.
    return new PhpSliceUsage(element, params);
  }

  @Override
  public @Nullable PsiElement getExpressionAtCaret(@NotNull PsiElement atCaret, boolean dataFlowToThis) {
    // Finds the nearest element from the caret upward that is a PHP expression, parameter or
    // field; the result is null when there is none.
    PsiElement element = PhpPsiUtil.getParentByCondition(atCaret, false, e ->
      e instanceof PhpExpression ||
      e instanceof Parameter ||
      e instanceof Field);

    // the class reference of a "new" expression stands for the whole expression
    if (element instanceof ClassReference) {
      PsiElement parent = element.getParent();
      // The equality check confirms that the reference is the instantiated class itself and not
      // some other reference under the "new" expression.
      if (parent instanceof NewExpression && element.equals(((NewExpression)parent).getClassReference())) {
        return parent;
      }
    }

    // A string literal is a constant, so no element is offered when tracing data flowing into it;
    // forward slicing from a literal is still allowed.
    if (dataFlowToThis && element instanceof StringLiteralExpression) {
      return null;
    }
    return element;
  }

  @Override
  public @NotNull PsiElement getElementForDescription(@NotNull PsiElement element) {
    if (element instanceof PhpReference) {
      // Describes the declaration the reference points to; an unresolved reference returns null
      // and falls back to the reference itself.
      PsiElement elementToSlice = ((PhpReference)element).resolve();
      if (elementToSlice != null) {
        return elementToSlice;
      }
    }

    return element;
  }

  @Override
  public @NotNull SliceUsageCellRendererBase getRenderer() {
    return new PhpSliceUsageCellRenderer();
  }

  @Override
  public void startAnalyzeLeafValues(@NotNull AbstractTreeStructure structure, @NotNull Runnable finalRunnable) {
    // Running the callback immediately lets the caller finish at once without waiting for any
    // analysis.
    finalRunnable.run();
  }

  @Override
  public void startAnalyzeNullness(@NotNull AbstractTreeStructure structure, @NotNull Runnable finalRunnable) {
    finalRunnable.run();
  }

  @Override
  public void registerExtraPanelActions(@NotNull DefaultActionGroup group, @NotNull SliceTreeBuilder builder) {
  }
}
