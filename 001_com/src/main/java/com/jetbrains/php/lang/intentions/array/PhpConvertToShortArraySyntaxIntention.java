/*
 * Converts a traditional `array(...)` literal to the short `[...]` form, offered only in PHP files
 * whose project language level has short array syntax. The offset getters locate the `array`
 * keyword, the opening parenthesis and the closing parenthesis. The base class then replaces the
 * keyword through "(" with "[" and the ")" with "]".
 */
package com.jetbrains.php.lang.intentions.array;

import com.intellij.codeInspection.util.IntentionName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;

import org.jetbrains.annotations.NotNull;

public class PhpConvertToShortArraySyntaxIntention extends PhpConvertArraySyntaxBase {
  /**
   * Both strings are one character long, which the base class relies on when it replaces the
   * closing delimiter.
   */
  public static final String OPEN_SQUARE_BRACKET = "[";
  public static final String CLOSE_SQUARE_BRACKET = "]";

  @Override
  boolean isAvailable(PsiElement expression) {

    final PsiFile file = expression.getContainingFile();

    if (!(file instanceof PhpFile)) {
      return false;
    }

    final PhpLanguageLevel preferableLanguageLevel = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();

    return expression instanceof ArrayCreationExpression && isAvailableOnArrayExpression(preferableLanguageLevel,
                                                                                        (ArrayCreationExpression)expression);
  }

  /**
   * Static so that callers already holding a language level can test an expression; arrays already
   * in short syntax are rejected.
   */
  public static boolean isAvailableOnArrayExpression(PhpLanguageLevel preferableLanguageLevel, ArrayCreationExpression expression) {
    return preferableLanguageLevel.hasFeature(PhpLanguageFeature.SHORT_ARRAY_SYNTAX) &&
           !expression.isShortSyntax() &&
           isValidLongArrayExpression(expression);
  }

  /**
   * Validates that the given PhpPsiElement represents a valid long array syntax expression.
   * A valid long array syntax expression must have:
   * - An array keyword as the first child.
   * - A left parenthesis following the array keyword.
   * - A right parenthesis as the last child.
   *
   * @return true if the PhpPsiElement represents a valid long array syntax expression, false otherwise.
   */
  protected static boolean isValidLongArrayExpression(ArrayCreationExpression expression) {
    // When this check passes, all three offset getters below return non-negative offsets for the
    // same expression.
    final PsiElement firstChild = expression.getFirstChild();

    return PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.kwARRAY) &&
           PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true), PhpTokenTypes.chLPAREN) &&
           PhpPsiUtil.isOfType(expression.getLastChild(), PhpTokenTypes.chRPAREN);
  }

  @Override
  public int getLeftStartOffset(PsiElement expression) {
    final PsiElement firstChild = expression.getFirstChild();

    if (PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.kwARRAY)) {
      // The replaced range runs from the keyword to the end of "(", so whitespace between them is
      // removed too. For "array (1)" at 0, left is 0 and right is 7, and the whole "array ("
      // becomes "[".
      return firstChild.getTextRange().getStartOffset();
    }

    return -1;
  }

  @Override
  public int getRightStartOffset(PsiElement expression) {
    final PsiElement firstChild = expression.getFirstChild();
    final PsiElement secondChild = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true);

    if (PhpPsiUtil.isOfType(secondChild, PhpTokenTypes.chLPAREN)) {
      return secondChild.getTextRange().getEndOffset();
    }

    return -1;
  }

  @Override
  public int getEndOffset(PsiElement expression) {
    final PsiElement lastChild = expression.getLastChild();
    if (PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.chRPAREN)) {
      // The start of ")" is returned because the base class replaces one character from there.
      return lastChild.getTextRange().getStartOffset();
    }
    return -1;
  }

  @Override
  public String openStringToInsert() {
    return OPEN_SQUARE_BRACKET;
  }

  @Override
  String closeStringToInsert() {
    return CLOSE_SQUARE_BRACKET;
  }

  @Override
  public @NotNull String getFamilyName() {
    return getTitle();
  }

  @IntentionName
  public static String getTitle() {
    // getFamilyName returns this same bundle text.
    return PhpBundle.message("intention.convert.to.short.syntax");
  }
}
