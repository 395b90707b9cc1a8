/*
 * Supplies the PHP pieces that postfix templates plug into: a PSI info object that builds and
 * negates expressions from text, and expression selectors that decide which expressions near the
 * caret a template may wrap. Both selector kinds call getAllExpressionsAtOffset, which climbs from
 * the element before the caret through its enclosing PhpExpression parents, innermost first. The
 * topmost selector keeps only the last, outermost expression and by default passes
 * NOT_FIELD_CONSTANT as its filter. The other selector offers the whole chain and has no extra
 * filter unless one is given.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateExpressionSelector;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateExpressionSelectorBase;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplatePsiInfo;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpPostfixUtils {
  @NotNull
  public static final PostfixTemplatePsiInfo PHP_PSI_INFO = new PostfixTemplatePsiInfo() {
    @Override
    @NotNull
    public PsiElement createExpression(@NotNull PsiElement context, @NotNull String prefix, @NotNull String suffix) {
      // Re-parses prefix + the context's text + suffix as PHP and returns the first PhpExpression
      // found, so prefix "!" around "$a" yields the expression "!$a"; if no expression parses, the
      // unchanged context is returned.
      final PhpExpression phpExpression = PhpPsiElementFactory.createFirstFromText(context.getProject(), PhpExpression.class, prefix + context.getText() + suffix);
      if (phpExpression != null) {
        return phpExpression;
      }
      return context;
    }

    @NotNull
    @Override
    public PsiElement getNegatedExpression(@NotNull PsiElement element) {
      // Only a PhpExpression can be negated; any other element leaves expr null and reaches the
      // AssertionError below.
      PsiElement expr = element instanceof PhpExpression ? PhpCodeEditUtil.negate((PhpExpression) element) : null;
      CodeStyleManager styleManager = CodeStyleManager.getInstance(element.getProject());
      if (expr == null) throw new AssertionError();
      // The negated text is parsed again into a fresh expression, and reformat applies the
      // project's code style before it is returned.
      PhpExpression createdExpr =
        PhpPsiElementFactory.createFirstFromText(element.getProject(), PhpExpression.class, ObjectUtils.notNull(expr.getText(), ""));
      if (createdExpr == null) throw new AssertionError();
      return styleManager.reformat(createdExpr);
    }
  };

  @NotNull
  public static List<PsiElement> getAllExpressionsAtOffset(final PsiFile file, final int offset) {
    List<PsiElement> expressions = new ArrayList<>();
    // Starts from the leaf element at the offset and moves to its enclosing PhpExpression.
    PsiElement element = PhpPsiUtil.getParentOfClass(PsiUtilCore.getElementAtOffset(file, offset), PhpExpression.class);
    // The loop ends at the first parent that is not a PhpExpression, so the list is one unbroken
    // chain ordered from innermost to outermost.
    while (element instanceof PhpExpression) {
      // Expressions inside a string literal are skipped, but the climb continues, so an enclosing
      // expression outside the string can still be collected.
      if (PhpPsiUtil.getParentOfClass(element, StringLiteralExpression.class) == null) {
        expressions.add(element);
      }
      element = element.getParent();
    }

    return expressions;
  }

  /**
   * Rejects elements inside a field or constant declaration, or inside a parameter's default
   * value; the default-value search stops at the nearest Statement.
   */
  public static final Condition<PsiElement> NOT_FIELD_CONSTANT =
    element -> PhpPsiUtil.getParentOfClass(element, Field.class) == null &&
               PhpPsiUtil.getParentOfClass(element, Constant.class) == null &&
               PhpPsiUtil.getParentByCondition(element,
                                               e -> PhpPsiUtil.isOfType(e, PhpElementTypes.PARAMETER_DEFAULT_VALUE),
                                               Statement.INSTANCEOF) == null;

  public static PostfixTemplateExpressionSelector selectorTopmost() {
    return selectorTopmost(NOT_FIELD_CONSTANT);
  }

  public static PostfixTemplateExpressionSelector selectorTopmost(Condition<PsiElement> additionalFilter) {
    return new PostfixTemplateExpressionSelectorBase(additionalFilter) {

      @Override
      protected List<PsiElement> getNonFilteredExpressions(@NotNull final PsiElement context,
                                                           @NotNull final Document document,
                                                           final int offset) {
        // look at the character just before the caret and take the outermost expression there
        List<PsiElement> expressionsInRange = getAllExpressionsAtOffset(context.getContainingFile(), offset - 1);
        // An empty list gives null here, and createMaybeSingletonList turns that into an empty
        // list, so no expression is offered.
        PsiElement lastItem = ContainerUtil.getLastItem(expressionsInRange);
        return ContainerUtil.createMaybeSingletonList(lastItem);
      }
    };
  }

  public static PostfixTemplateExpressionSelector selectorAllExpressionsWithCurrentOffset() {
    // With an always-true filter, every expression on the chain is a candidate, including those in
    // field or constant declarations.
    return selectorAllExpressionsWithCurrentOffset(Conditions.alwaysTrue());
  }

  public static PostfixTemplateExpressionSelector selectorAllExpressionsWithCurrentOffset(Condition<PsiElement> additionalFilter) {
    return new PostfixTemplateExpressionSelectorBase(additionalFilter){

      @Override
      protected List<PsiElement> getNonFilteredExpressions(@NotNull final PsiElement context,
                                                           @NotNull final Document document,
                                                           final int newOffset) {
        // As in selectorTopmost, offset minus one finds an expression that ends right at the
        // caret.
        return getAllExpressionsAtOffset(context.getContainingFile(), newOffset - 1);
      }
    };
  }

}
