/*
 * Inserts underscore digit separators into a PHP numeric literal token. Availability checks the
 * project's language level, then requires the token to sit directly inside a NUMBER element, then
 * asks canAddNumberSeparators to accept its text. invoke rebuilds the text with
 * addNumberSeparators, parses it into a new NUMBER element and replaces the parent. Decimal
 * integers and floats are grouped by three digits, all other kinds by four, and a radix prefix or
 * exponent is copied unchanged.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAddNumberSeparatorsIntention extends PsiUpdateModCommandAction<PsiElement> {
  public PhpAddNumberSeparatorsIntention() {
    super(PsiElement.class);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return null;
    }

    PhpLanguageLevel languageLevel = PhpProjectConfigurationFacade.getInstance(element.getProject()).getLanguageLevel();
    if (!languageLevel.hasFeature(PhpLanguageFeature.NUMERIC_LITERALS_SEPARATORS)) {
      return null;
    }

    // The element is the literal token itself; its parent is the NUMBER element that invoke later
    // replaces.
    if (!PhpPsiUtil.isOfType(element.getParent(), PhpElementTypes.NUMBER)) {
      return null;
    }

    if (!canAddNumberSeparators(element.getText(), PsiUtilCore.getElementType(element))) {
      return null;
    }

    return Presentation.of(getFamilyName());
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    String textWithSeparators = addNumberSeparators(element.getText(), PsiUtilCore.getElementType(element));
    PsiElement elementWithSeparators = PhpPsiElementFactory.createFromText(context.project(),
                                                                           PhpElementTypes.NUMBER,
                                                                           textWithSeparators);
    // If the rebuilt text does not parse into a NUMBER element, the document is left unchanged.
    if (elementWithSeparators == null) {
      return;
    }

    element.getParent().replace(elementWithSeparators);
  }

  /**
   * Anything other than a decimal integer or float, including hex, binary and octal, gets groups
   * of four.
   */
  private static int getSeparatorDist(IElementType type) {
    boolean isDecimal = type == PhpTokenTypes.DECIMAL_INTEGER || type == PhpTokenTypes.FLOAT_LITERAL;
    return isDecimal ? 3 : 4;
  }

  /**
   * The prefix is copied verbatim and excluded from grouping, e.g. "0x1F2E3D" keeps "0x", groups
   * "1F2E3D" from the right (6 % 4 = 2) and yields "0x1F_2E3D".
   */
  private static int getNumberPrefixLength(IElementType type) {
    if (type == PhpTokenTypes.HEX_INTEGER || type == PhpTokenTypes.BINARY_INTEGER) {
      return 2;
    }

    if (type == PhpTokenTypes.OCTAL_INTEGER) {
      return 1;
    }

    return 0;
  }

  /**
   * Returns the index of the first 'e' or 'E', or the full length when there is none, so the
   * exponent is never grouped.
   */
  private static int getLengthBeforeExponent(String floatText) {
    int expIndex = StringUtil.indexOfAny(floatText, "eE");
    return expIndex != -1 ? expIndex : floatText.length();
  }

  /**
   * Example for a float: "1234567.891234e10" has the dot at 7 and the exponent at 14, so "1234567"
   * becomes "1_234_567", "891234" becomes "891_234", and "e10" is appended to give
   * "1_234_567.891_234e10".
   */
  private static String addNumberSeparators(String text, IElementType type) {
    int separatorDist = getSeparatorDist(type);

    StringBuilder builder = new StringBuilder();
    if (type == PhpTokenTypes.FLOAT_LITERAL) {
      int dotIndex = text.indexOf('.');
      int lengthBeforeExponent = getLengthBeforeExponent(text);

      if (dotIndex != -1) {
        appendRightAlignedNumberSeparators(builder, text.substring(0, dotIndex), separatorDist);
        builder.append('.');
        appendLeftAlignedNumberSeparators(builder, text.substring(dotIndex + 1, lengthBeforeExponent), separatorDist);
      }
      else {
        appendRightAlignedNumberSeparators(builder, text.substring(0, lengthBeforeExponent), separatorDist);
      }

      builder.append(text, lengthBeforeExponent, text.length());
    }
    else {
      int prefixLength = getNumberPrefixLength(type);
      builder.append(text, 0, prefixLength);
      appendRightAlignedNumberSeparators(builder, text.substring(prefixLength), separatorDist);
    }

    return builder.toString();
  }

  /**
   * Groups are counted from the right end, so any short group lands first; a remainder of 0 is
   * turned into a full group by appendNumberSeparators.
   */
  private static void appendRightAlignedNumberSeparators(@NotNull StringBuilder builder, String number, int separatorDist) {
    int firstSeparatorPos = number.length() % separatorDist;
    appendNumberSeparators(builder, number, separatorDist, firstSeparatorPos);
  }

  /**
   * Fraction digits are grouped from the decimal point outward, so any short group lands last.
   */
  private static void appendLeftAlignedNumberSeparators(@NotNull StringBuilder builder, String number, int separatorDist) {
    int firstSeparatorPos = 0;
    appendNumberSeparators(builder, number, separatorDist, firstSeparatorPos);
  }

  private static void appendNumberSeparators(@NotNull StringBuilder builder,
                                             String number,
                                             int separatorDist,
                                             int firstSeparatorPos) {
    // A first position of 0 would put an underscore before the first digit, so it is widened to a
    // full group, e.g. "123456" with distance 3 gives "123_456".
    if (firstSeparatorPos == 0) {
      firstSeparatorPos = separatorDist;
    }

    int prevPos = 0;
    // The loop stops before the last position, so no trailing underscore is produced.
    for (int pos = firstSeparatorPos; pos < number.length(); pos += separatorDist) {
      builder.append(number, prevPos, pos);
      builder.append('_');
      prevPos = pos;
    }

    builder.append(number, prevPos, number.length());
  }

  private static boolean canAddNumberSeparators(String text, IElementType type) {
    // Text that already has any underscore is never regrouped, so manual grouping is not mixed
    // with the generated one.
    if (text.contains("_")) {
      return false;
    }

    int separatorDist = getSeparatorDist(type);
    int length = text.length();
    if (type == PhpTokenTypes.FLOAT_LITERAL) {
      int dotIndex = text.indexOf('.');
      int lengthBeforeExponent = getLengthBeforeExponent(text);

      if (dotIndex != -1) {
        // A float qualifies when either side of the dot has more digits than one group, e.g.
        // "1234.5" (4 > 3) or "123.4567" (8 - 3 - 1 = 4 > 3).
        return dotIndex > separatorDist || (lengthBeforeExponent - dotIndex - 1) > separatorDist;
      }
      else {
        // Without a dot only the digits before the exponent count, e.g. "1234e5" qualifies and
        // becomes "1_234e5".
        return lengthBeforeExponent > separatorDist;
      }
    }
    // Integers need more digits than one group after the prefix, e.g. "1000" qualifies as "1_000"
    // while "0x1234" (length 6, not over 4 + 2) does not.
    return length > (separatorDist + getNumberPrefixLength(type));
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.add.number.separators");
  }
}
