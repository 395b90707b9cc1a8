/*
 * Converts a short `[...]` array literal to the traditional `array(...)` form. The offsets cover
 * only the "[" token, which is replaced by "array(", and the start of "]", which becomes ")"; the
 * base class does the actual editing. It is not offered for arrays directly under a
 * multi-assignment, or when the PHP code style forces short array declarations.
 */
package com.jetbrains.php.lang.intentions.array;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;

import org.jetbrains.annotations.NotNull;

public class PhpConvertToTraditionalArraySyntaxIntention extends PhpConvertArraySyntaxBase {
  public static final String NAME = "Convert Array Syntax To Traditional";
  private static final String CLOSE_ARRAY = ")";
  private static final String OPEN_ARRAY_DECLARATION = "array(";

  /**
   * Performs element-specific check whether intention is applicable or not.
   *
   * @param expression element at caret
   * @return true: can proceed, false: can't
   */
  @Override
  boolean isAvailable(PsiElement expression) {
    if (expression.getParent() instanceof MultiassignmentExpression) {
      return false;
    }
    // Settings come from the code style of the containing file.
    final PhpCodeStyleSettings myPhpCodeStyleSettings =
      CodeStyle.getCustomSettings(expression.getContainingFile(), PhpCodeStyleSettings.class);
    return expression instanceof ArrayCreationExpression && ((ArrayCreationExpression)expression).isShortSyntax() &&
           !myPhpCodeStyleSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE;
  }

  @Override
  public int getLeftStartOffset(PsiElement expression) {
    // findChildByType looks only at direct children, so brackets of nested arrays are not picked
    // up.
    ASTNode lBracketNode = expression.getNode().findChildByType(PhpTokenTypes.chLBRACKET);
    if (lBracketNode != null) {
      return lBracketNode.getTextRange().getStartOffset();
    }

    return -1;
  }

  @Override
  public int getRightStartOffset(PsiElement expression) {
    ASTNode lBracketNode = expression.getNode().findChildByType(PhpTokenTypes.chLBRACKET);
    if (lBracketNode != null) {
      // Left and right span exactly the "[": for "[1]" at 0, left is 0, right 1 and end 2, so
      // totalOffset is 1 - 0 - 6 = -5. After "array(" is inserted, the "]" sits at 7 and becomes
      // ")".
      return lBracketNode.getTextRange().getEndOffset();
    }

    return -1;
  }

  @Override
  public int getEndOffset(PsiElement expression) {
    ASTNode rBracketNode = expression.getNode().findChildByType(PhpTokenTypes.chRBRACKET);
    if (rBracketNode != null) {
      return rBracketNode.getTextRange().getStartOffset();
    }

    return -1;
  }

  @Override
  public String openStringToInsert() {
    return OPEN_ARRAY_DECLARATION;
  }

  @Override
  String closeStringToInsert() {
    return CLOSE_ARRAY;
  }

  @Override
  public @NotNull String getFamilyName() {
    return getNameText();
  }

  @IntentionName
  public static String getNameText() {
    return PhpBundle.message("intention.convert.to.traditional.syntax");
  }
}
