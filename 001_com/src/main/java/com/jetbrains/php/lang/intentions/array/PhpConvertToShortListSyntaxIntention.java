/*
 * Offers the short-syntax conversion for a `list(...)` destructuring inside a multi-assignment or
 * a foreach, turning it into `[...]`. getExpression finds the enclosing construct. Availability
 * then needs the LIST_ASSIGN language feature, a single `list` child followed by "(", and a caret
 * element lying within the `list` range. The offset getters search the construct's children for
 * the `list` keyword and the parentheses after it. invokeWithStrategy always does one text
 * replacement through singleReplace instead of the base class's PSI-based recursive path.
 */
package com.jetbrains.php.lang.intentions.array;

import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpConvertToShortListSyntaxIntention extends PhpConvertToShortArraySyntaxIntention {

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    // All three checks must pass; returning null hides the action.
    if (PhpProjectConfigurationFacade.getInstance(element.getProject())
      .getLanguageLevel()
      .hasFeature(PhpLanguageFeature.LIST_ASSIGN)) {
      if (isAvailableOnArrayExpression(element)) {
        if (insideList(element)) {
          return Presentation.of(getFamilyName());
        }
      }
    }
    return null;
  }

  /**
   * The method checks if the intention "Make short list" is available for the given element.
   *
   * @param element The PSI element representing the position in the code where the intention might be applied.
   * @return True if the intention is available; false otherwise.
   */
  public static boolean isAvailableOnArrayExpression(PsiElement element) {
    // This overload takes any PSI element and is separate from the inherited static version that
    // takes a language level and an array expression.
    final PsiElement expression = getExpression(element);

    // More than one `list` among the children makes the construct ineligible; otherwise a `list`
    // keyword followed by "(" must be present.
    if (expression != null && !embeddedLists(expression) && listCall(expression)) {
      // The construct must itself be a foreach, or sit directly under a statement or a foreach.
      if (PhpPsiUtil.isOfType(expression, PhpElementTypes.FOREACH) ||
          PhpPsiUtil.isOfType(expression.getParent(), PhpElementTypes.STATEMENT, PhpElementTypes.FOREACH)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Counts children that are a `list` keyword or begin with one; for example, a keyword plus a
   * child whose first token is `list` gives 2, which blocks the intention.
   */
  private static boolean embeddedLists(PsiElement expression) {
    int count = 0;
    PsiElement sibling = expression.getFirstChild();

    while (sibling != null) {
      if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.kwLIST) || PhpPsiUtil.isOfType(sibling.getFirstChild(), PhpTokenTypes.kwLIST)) {
        count++;
      }
      sibling = sibling.getNextSibling();
    }

    return count > 1;
  }

  private static boolean listCall(PsiElement expression) {
    PsiElement sibling = expression.getFirstChild();
    while (sibling != null) {
      // Whitespace between `list` and "(" is skipped, so "list ($a)" also qualifies.
      if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.kwLIST) && PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(sibling, true), PhpTokenTypes.chLPAREN)) {
        return true;
      }
      sibling = sibling.getNextSibling();
    }
    return false;
  }

  private boolean insideList(@NotNull PsiElement element) {
    final PsiElement expression = getExpression(element);

    // The range runs from the start of `list` to the start of its ")". A caret element starting at
    // the ")" itself is therefore outside, because its range ends one character past the limit.
    int leftOffset = getLeftStartOffset(expression);
    int rightOffset = getEndOffset(expression);

    // If either getter returns -1, the tokens were not found and no range is built.
    return leftOffset > -1 && rightOffset > -1 && TextRange.create(leftOffset, rightOffset).contains(element.getTextRange());
  }

  @Override
  public int getLeftStartOffset(@Nullable PsiElement expression) {
    if (expression != null) {
      final PsiElement firstChild = PhpPsiUtil.getChildOfType(expression, PhpTokenTypes.kwLIST);

      if (firstChild != null) {
        return firstChild.getTextRange().getStartOffset();
      }
    }

    return -1;
  }

  @Override
  public int getEndOffset(@Nullable PsiElement expression) {
    if (expression != null) {
      final PsiElement list = PhpPsiUtil.getChildOfType(expression, PhpTokenTypes.kwLIST);

      if (list != null) {
        // The closing parenthesis is the first ")" sibling after `list`, and its start is returned
        // for the base class's one-character replacement.
        final PsiElement lastChild = PhpPsiUtil.getNextSiblingByCondition(list, sibling -> PhpPsiUtil.isOfType(sibling, PhpTokenTypes.chRPAREN));
        if (lastChild != null) {
          return lastChild.getTextRange().getStartOffset();
        }
      }
    }
    return -1;
  }

  @Override
  public int getRightStartOffset(PsiElement expression) {
    final PsiElement list = PhpPsiUtil.getChildOfType(expression, PhpTokenTypes.kwLIST);

    if (list != null) {
      // For "list($a, $b)" at 0, left is 0, right 5 and end 11, so "list(" becomes "[" and the ")"
      // shifted to 7 becomes "]".
      final PsiElement lastChild = PhpPsiUtil.getNextSiblingByCondition(list, sibling -> PhpPsiUtil.isOfType(sibling, PhpTokenTypes.chLPAREN));

      if (lastChild != null) {
        return lastChild.getTextRange().getEndOffset();
      }
    }

    return -1;
  }

  @Override
  public void invokeWithStrategy(Project project, PsiElement element, boolean isRecursive) {
    // isRecursive is ignored, and only the construct found by getExpression is rewritten as text.
    final PsiElement expression = getExpression(element);

    if (expression != null) {
      singleReplace(element.getContainingFile().getViewProvider().getDocument(), PsiDocumentManager.getInstance(project),
                    expression);
    }
  }

  @Nullable
  public static PsiElement getExpression(@NotNull PsiElement element) {
    // A multi-assignment at or around the element is preferred; a foreach is used only when none
    // is found.
    PsiElement expression = PhpPsiUtil.getParentOfClass(element, false, MultiassignmentExpression.class);
    if (expression == null) {
      expression = PhpPsiUtil.getParentOfClass(element, ForeachStatement.class);
    }

    return expression;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getIntentionText();
  }

  @IntentionName
  public static String getIntentionText() {
    return PhpBundle.message("intention.convert.to.short.syntax.list");
  }
}
