/*
 * Reports in_array calls that can be replaced by a comparison, and offers that rewrite. The
 * haystack must be an array literal with exactly one element, and the strict argument must be
 * absent or a literal true or false. Arguments are taken by mapped parameter index: 0 for the
 * needle, 1 for the haystack and 2 for the strict flag. A call negated directly with ! folds the
 * negation into the operator, and the negated expression is replaced. The fix carries the finished
 * comparison text, which also forms the problem message.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.phpunit.PhpUnitAssertArrayHasKeyInspection;
import com.jetbrains.php.lang.intentions.PhpNegateExpressionIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInArrayCanBeReplacedWithComparisonInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "in_array")) {
          return;
        }

        ArrayCreationExpression haystack =
          ObjectUtils.tryCast(PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(reference, 1), ArrayCreationExpression.class);
        if (haystack == null) {
          return;
        }

        // A key => value entry also counts as the one element; its key is ignored later and only
        // the value is compared.
        final List<PhpPsiElement> elements = ArrayCreationExpressionImpl.children(haystack).toList();
        if (elements.size() != 1) {
          return;
        }

        // Null means the third argument is neither missing nor a literal boolean, e.g. a variable,
        // so the comparison operator cannot be chosen.
        Boolean strict = isStrict(reference);
        if (strict == null) {
          return;
        }

        PsiElement needle = PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(reference, 0);
        if (needle == null) {
          return;
        }

        registerProblem(reference, createFix(reference, needle, elements.get(0), strict));
      }


      // A null fix, from an entry with no value, means nothing is reported. The problem is
      // anchored on the function name node only, and a call without one is skipped.
      private void registerProblem(@NotNull FunctionReference reference, @Nullable PhpReplaceWithComparison fix) {
        if (fix == null) return;

        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) return;

        holder.problem(nameNode.getPsi(), PhpBundle.message("inspection.message.can.be.replaced.with", fix.getTextToReplace()))
              .fix(fix)
              .register();
      }
    };
  }

  /**
   * Returns a tri-state: FALSE when the strict argument is absent or literal false, TRUE when it
   * is literal true, null otherwise.
   */
  @Nullable
  private static Boolean isStrict(FunctionReference reference) {
    PsiElement strictArgument = PhpUnitAssertArrayHasKeyInspection.findArgumentWithMappedParamIndex(reference, 2);
    if (strictArgument == null || PhpLangUtil.isFalse(strictArgument)) {
      return Boolean.FALSE;
    }

    if (PhpLangUtil.isTrue(strictArgument)) {
      return Boolean.TRUE;
    }

    return null;
  }

  private static PhpReplaceWithComparison createFix(FunctionReference reference,
                                                    PsiElement needle,
                                                    PhpPsiElement element,
                                                    boolean strict) {
    String operatorText = strict ? "===" : "==";
    PsiElement parent = reference.getParent();

    PsiElement toReplace = reference;
    // For !in_array($x, [1], true) the operator becomes "!==", since substring(1) drops the first
    // '='. The UnaryExpression is the element replaced, so the ! does not remain around the
    // comparison.
    if (parent instanceof UnaryExpression && PhpPsiUtil.isOfType(((UnaryExpression)parent).getOperation(), PhpTokenTypes.opNOT)) {
      operatorText = '!' + operatorText.substring(1);
      toReplace = parent;
    }

    // For ['k' => 5] the compared value is 5. A hash element without a value yields no fix.
    PhpPsiElement value = element instanceof ArrayHashElement ? ((ArrayHashElement)element).getValue() : element;
    // The text is the needle's source, the operator and the value's source, e.g. "$x === 1".
    return value != null
           ? new PhpReplaceWithComparison(toReplace, String.format("%s %s %s", needle.getText(), operatorText, value.getText()))
           : null;
  }

  /**
   * Built on the element to replace, which is the call or the enclosing negation, with the
   * comparison text fixed at creation.
   */
  public static class PhpReplaceWithComparison extends PsiUpdateModCommandAction<PsiElement> {
    @NotNull
    @NlsSafe
    private final String myTextToReplace;

    protected PhpReplaceWithComparison(@NotNull PsiElement element, @NotNull @NlsSafe String textToReplace) {
      super(element);
      myTextToReplace = textToReplace;
    }

    @Override
    protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
      return Presentation.of(PhpBundle.message("php.replace.with", myTextToReplace));
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
        // Wrapping the text in parentheses lets it parse as one ParenthesizedExpression, e.g. "($x
        // === 1)". The result is then passed to unwrapIfNecessary.
        PsiElement changedElement = element.replace(PhpPsiElementFactory.createPhpPsiFromText(
          context.project(), ParenthesizedExpression.class, "(" + myTextToReplace + ")"));
        PhpNegateExpressionIntention.unwrapIfNecessary(changedElement);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.comparison");
    }

    /**
     * Exposed so the visitor can put the same comparison text into the problem message.
     */
    public @NotNull @NlsSafe String getTextToReplace() {
      return myTextToReplace;
    }
  }
}
