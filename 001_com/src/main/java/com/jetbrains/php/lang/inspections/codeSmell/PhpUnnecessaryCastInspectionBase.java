/*
 * Shared logic for inspections that flag a redundant cast, written either as a cast operator or as
 * a call to a global conversion function. Subclasses supply the operator token type and the
 * function name. A subclass visitor passes candidate elements to doCheck, which finds the operator
 * token or function name. doCheck then highlights that element like an unused symbol and attaches
 * the one shared quick fix. The fix replaces the whole cast with its operand, or the call with its
 * first argument.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.codeStyle.PhpUnnecessaryParenthesesInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpUnnecessaryCastInspectionBase extends PhpInspection {

  /**
   * The fix holds no state, so one instance serves every registered problem.
   */
  public static final LocalQuickFix QUICK_FIX = new PhpUnwrapCastQuickFix();

  protected abstract IElementType getOperationType();

  protected abstract String getFunctionCallName();

  protected void doCheck(ProblemsHolder holder, @NotNull PsiElement element) {
    // Null means the element is neither this subclass's cast operator nor a call to its global
    // function, and nothing is reported.
    PsiElement castElement = getCastElement(element);

    if (castElement != null) {
      // Only the operator or the function name is highlighted, not the whole expression. The
      // message embeds the element's source text.
      holder.registerProblem(castElement, PhpBundle
                               .message("inspection.message.unnecessary.cast.to.string", StringUtil.trimStart(StringUtil.trimEnd(element.getText(), "("), ")")),
                             ProblemHighlightType.LIKE_UNUSED_SYMBOL, QUICK_FIX);
    }
  }

  private @Nullable PsiElement getCastElement(@NotNull PsiElement element) {
    // For `(bool)$x` the operator token `(bool)` is returned as the element to highlight.
    if (element instanceof UnaryExpression && PhpPsiUtil.isOfType(((UnaryExpression)element).getOperation(), getOperationType())) {
      return ((UnaryExpression) element).getOperation();
    }
    else if (element instanceof FunctionReference && PhpCodeInsightUtil.isGlobalFunctionCallWithName((FunctionReference) element, getFunctionCallName())) {
      ASTNode nameNode = ((FunctionReference)element).getNameNode();
      return nameNode != null ? nameNode.getPsi() : null;
    }
    return null;
  }

  private static class PhpUnwrapCastQuickFix extends PsiUpdateModCommandQuickFix {

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.unwrap.cast");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement startElement, @NotNull ModPsiUpdater updater) {
      // The problem sits on the operator or the function name, so its parent is the cast
      // expression or the call to rewrite.
      PsiElement element = startElement.getParent();
      if (element instanceof UnaryExpression) {
        PhpPsiElement value = ((UnaryExpression)element).getValue_2();
        if (value != null) {
          PsiElement replacedValue = element.replace(value);
          // For `(bool)($a)` the first replace gives `($a)`; if those parentheses are unnecessary
          // where they now stand, they are dropped, leaving `$a`.
          if (replacedValue instanceof ParenthesizedExpression parenthesized && PhpUnnecessaryParenthesesInspection.isParensUnnecessary(parenthesized)) {
            replacedValue.replace(parenthesized.extract());
          }
        }
      }
      else if (element instanceof FunctionReference functionRef) {
        // For `boolval($x)` the call becomes `$x`; a call with no argument is left as is, and any
        // arguments after the first are dropped.
        PsiElement parameter = functionRef.getParameter(0);
        if (parameter != null) {
          element.replace(parameter);
        }
      }
    }
  }
}
