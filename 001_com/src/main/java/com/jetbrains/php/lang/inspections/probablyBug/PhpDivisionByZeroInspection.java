/*
 * Reports `/` and `%` expressions whose right operand is a literal zero. `isZero` accepts `false`,
 * number literals and string literals made only of zeros, including `0.`, `0b` and `0x` forms.
 * Values wrapped in unary plus or minus are handled recursively.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDivisionByZeroInspection extends PhpInspection {
  /**
   * Unary signs that `isZero` looks through, for example `-0` or `+-0`.
   */
  private static final @NotNull TokenSet PLUS_MINUS_TOKEN = TokenSet.create(PhpTokenTypes.opPLUS, PhpTokenTypes.opMINUS);
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        IElementType operationType = expression.getOperationType();

        // Only the two operators `/` and `%` are checked; a missing right operand is skipped.
        if (PhpTokenTypes.opDIV.equals(operationType) || PhpTokenTypes.opREM.equals(operationType)) {
          PsiElement rightOperand = expression.getRightOperand();

          if (rightOperand != null && isZero(rightOperand)) {
            holder.registerProblem(expression, PhpBundle.message("inspection.division.by.zero"));
          }
        }
      }
    };
  }

  public static boolean isZero(@Nullable PsiElement element) {
    // A PHP `false` operand counts as zero.
    if (PhpLangUtil.isFalse(element)) {
      return true;
    }
    // Recurses into the operand of a unary plus or minus, so `-(+0)` is still zero.
    if (element instanceof UnaryExpression && PhpPsiUtil.isOfType(((UnaryExpression)element).getOperation(), PLUS_MINUS_TOKEN)) {
      return isZero(((UnaryExpression)element).getValue());
    }
    String content;

    if (element instanceof StringLiteralExpression) {
      content = ((StringLiteralExpression)element).getContents();
      // One leading `+` and then one leading `-` are removed from string contents, so `'-0'`
      // becomes `'0'`.
      content = StringUtil.trimStart(content, "+");
      content = StringUtil.trimStart(content, "-");
    }
    else if (PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER)) {
      content = PhpPsiUtil.getLiteralText(element);
    }
    else {
      return false;
    }

    // Trailing zeros are stripped: `'000'` becomes empty, `'0.00'` becomes `'0.'` and `'0x0'`
    // becomes `'0x'`, so all three count as zero. `'0.5'` keeps a non-zero digit and does not.
    String contentWithoutTrailingZero = StringUtil.trimTrailing(content, '0');

    // zero if only zeros, or a "0." / "0b" / "0x" prefix followed by zeros only
    return !content.isEmpty() && contentWithoutTrailingZero.isEmpty() ||
           StreamEx.of(".", "b", "x").anyMatch(delim -> contentWithoutTrailingZero.equals("0" + delim));
  }
}
