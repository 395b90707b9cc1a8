/*
 * Offers and performs rewriting of PHP short-syntax destructuring into list(...) form, reusing the
 * array-syntax conversion machinery of its parent class. getPresentation first checks that the
 * project's language level supports list assignment. It then requires the caret to be either in a
 * short array on the assigned side of a multi-assignment, or inside a foreach range built from
 * inherited offset helpers. invokeWithStrategy picks the enclosing array creation, or failing that
 * the enclosing foreach, and passes it with the file's document to the inherited singleReplace.
 */
package com.jetbrains.php.lang.intentions.array;

import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpConvertToTraditionalListSyntaxIntention extends PhpConvertToTraditionalArraySyntaxIntention {

  @Override
  @Nullable
  protected Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    PhpLanguageLevel phpVersion = PhpProjectConfigurationFacade.getInstance(context.project()).getLanguageLevel();
    if (!phpVersion.hasFeature(PhpLanguageFeature.LIST_ASSIGN)) {
      return null;
    }
    final ArrayCreationExpression array = PhpPsiUtil.getParentOfClass(element, ArrayCreationExpression.class);
    final MultiassignmentExpression expr = PhpPsiUtil.getParentOfClass(element, MultiassignmentExpression.class);
    // The ancestor test rejects arrays lying under the assignment's value, so in [$a, $b] = [1, 2]
    // only the left array qualifies; with the caret in [1, 2], that array is inside
    // expr.getValue() and nothing is offered. The foreach case is checked independently of the
    // short-syntax test.
    if ((expr != null && array != null && array.isShortSyntax() && !PsiTreeUtil.isAncestor(expr.getValue(), array, false))
        || insideArrayInForeach(element)) {
      return Presentation.of(getFamilyName());
    }
    return null;
  }

  /**
   * True only when both inherited offsets are found (neither is -1) and the element's whole text
   * range falls within the span from the left start offset to the foreach end offset.
   */
  private boolean insideArrayInForeach(PsiElement element) {
    PsiElement foreach = PhpPsiUtil.getParentOfClass(element, ForeachStatement.class);
    if (foreach == null) return false;
    int leftOffset = getLeftStartOffset(foreach);
    int rightOffset = getEndOffset(foreach);
    return leftOffset > -1 && rightOffset > -1 && TextRange.create(leftOffset, rightOffset).contains(element.getTextRange());
  }

  @Override
  public void invokeWithStrategy(Project project, PsiElement element, boolean sameFileOnly) {
    final PsiElement expression = getExpression(element);
    if (expression != null) {
      this.singleReplace(element.getContainingFile().getViewProvider().getDocument(), PsiDocumentManager.getInstance(project), expression);
    }
  }

  @Nullable
  private static PsiElement getExpression(@NotNull PsiElement element) {
    // The enclosing array creation takes priority; the foreach is used only when no array creation
    // encloses the element, and a null result makes the invocation a no-op.
    PsiElement expression = PhpPsiUtil.getParentOfClass(element, false, ArrayCreationExpression.class);
    if (expression == null) {
      expression = PhpPsiUtil.getParentOfClass(element, ForeachStatement.class);
    }
    return expression;
  }

  @Override
  public String openStringToInsert() {
    return "list(";
  }

  @Override
  public @NotNull String getFamilyName() {
    return getIntentionText();
  }

  public static @IntentionName String getIntentionText() {
    return PhpBundle.message("intention.convert.to.traditional.syntax.list");
  }
}
