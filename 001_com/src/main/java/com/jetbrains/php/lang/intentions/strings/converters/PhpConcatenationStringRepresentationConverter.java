/*
 * Splits a PHP `.` concatenation into its operands and builds a concatenation back from a list of
 * parts. getStringParts flattens the binary tree left to right, unwrapping parentheses on each
 * operand, so `$a . ($b . 'x')` gives three parts, and each operand that is not a concatenation
 * becomes one part. createExpression joins the part texts with ` . ` and reparses them into PSI.
 * getTargetElement picks the concatenation to convert from an element inside it.
 */
package com.jetbrains.php.lang.intentions.strings.converters;

import com.intellij.modcommand.ActionContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.jetbrains.php.lang.inspections.codeStyle.PhpParenthesesPrecedenceAnalyzer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;

import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConcatenationStringRepresentationConverter implements PhpStringRepresentationConverter<BinaryExpression> {
  /**
   * Shared instance; the class keeps no state of its own.
   */
  public static final PhpConcatenationStringRepresentationConverter INSTANCE = new PhpConcatenationStringRepresentationConverter();

  /**
   * Caps how deep the tree is flattened; the subtree reached at this depth is kept whole as a
   * single part.
   */
  private static final int RECURSION_LIMIT = 200;

  @Override
  public @NotNull List<PhpStringPartDescriptor> getStringParts(@NotNull BinaryExpression expression, @NotNull ActionContext context) {
    return getStringParts(expression);
  }

  public @NotNull List<PhpStringPartDescriptor> getStringParts(@NotNull BinaryExpression expression) {
    return getStringPartsInner(expression, 0);
  }

  private static @NotNull List<PhpStringPartDescriptor> getStringPartsInner(@NotNull PsiElement expression, int recursionDepth) {
    if (recursionDepth >= RECURSION_LIMIT) {
      return Collections.singletonList(new PhpStringPartDescriptorImpl(expression));
    }
    if (isConcatenation(expression)) {
      @NotNull List<PhpStringPartDescriptor> elements = new SmartList<>();
      // Only one layer of parentheses is removed, so `((a . b))` leaves a parenthesized
      // expression, which is not a concatenation and becomes one part; a null operand adds
      // nothing.
      PsiElement leftOperand = unparenthesize(((BinaryExpression)expression).getLeftOperand());
      if (leftOperand != null) {
        elements.addAll(getStringPartsInner(leftOperand, recursionDepth + 1));
      }
      PsiElement rightOperand = unparenthesize(((BinaryExpression)expression).getRightOperand());
      if (rightOperand != null) {
        elements.addAll(getStringPartsInner(rightOperand, recursionDepth + 1));
      }
      return elements;
    }
    else {
      return Collections.singletonList(new PhpStringPartDescriptorImpl(expression));
    }
  }

  @Override
  public boolean isAvailable(@NotNull BinaryExpression expression, @NotNull ActionContext context) {
    return isConcatenation(expression);
  }

  @Override
  public @NotNull BinaryExpression createExpression(@NotNull Project project, @NotNull List<PsiElement> parts) {
    // A part whose precedence is below that of `.` under the project's settings, such as a
    // ternary, is wrapped so the reparsed text keeps its meaning: `$a` and `$c ? 1 : 2` give `$a .
    // ($c ? 1 : 2)`.
    String text = StreamEx.of(parts)
      .map((e) -> needParenthesize(e) ? "(" + e.getText() + ")" : e.getText())
      .joining(" . ");
    PsiFile file = PhpPsiElementFactory.createPsiFileFromText(project, text);
    // The search meets the outermost expression before any nested in a part, so this is the top
    // `.` node.
    return PsiTreeUtil.findChildOfType(file, BinaryExpression.class);
  }

  private static boolean needParenthesize(PsiElement element) {
    return PhpParenthesesPrecedenceAnalyzer.getPrecedence(element) <
           PhpParenthesesPrecedenceAnalyzer.getPrecedenceOfConcatOperation(element.getProject()).first;
  }

  @Override
  public @Nullable BinaryExpression getTargetElement(@NotNull PsiElement element) {
    BinaryExpression root;
    // The walk climbs to the first concatenation and then over concatenations only, so one that is
    // compared or added to something is still found.
    while ((root = PhpPsiUtil.getParentOfClass(element, BinaryExpression.class)) != null &&
           (isConcatenation(root) || !isConcatenation(element))) {
      element = root;
    }
    // For `$a . $b == $c` started at `$b`, the walk climbs to `$a . $b` and stops at `==`; the
    // result is null only when the start is not binary and has no binary parent.
    return ObjectUtils.tryCast(element, BinaryExpression.class);
  }

  public static boolean isConcatenation(@Nullable PsiElement element) {
    return element instanceof BinaryExpression && ((BinaryExpression)element).getOperationType() == PhpTokenTypes.opCONCAT;
  }

  private static @Nullable PsiElement unparenthesize(@Nullable PsiElement element) {
    return element instanceof ParenthesizedExpression ? ((ParenthesizedExpression) element).extract() : element;
  }
}
