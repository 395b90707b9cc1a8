/*
 * Copies the string that a PHP concatenation builds to the clipboard, and is offered only when the
 * element under the caret leads to a concatenation expression. perform splits that expression into
 * parts with the shared concatenation converter. It replaces each constant or class-constant
 * reference with its declared value, turns each string literal into its unescaped text and every
 * other part into "?", and joins the results. For example, 'a' . FOO . $x, where FOO is declared
 * as 'b', copies "ab?".
 */
package com.jetbrains.php.lang.intentions.strings;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiBasedModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.strings.converters.PhpConcatenationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringPartDescriptor;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.util.PhpStringUtil;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCopyConcatenatedStringToClipboardIntention extends PsiBasedModCommandAction<PsiElement> {
  /**
   * Placeholder for any part that is still not a string literal after constant resolution, such as
   * a variable or a call.
   */
  private static final String UNKNOWN_EXPRESSION_SYMBOL = "?";

  private static final PhpConcatenationStringRepresentationConverter CONVERTER =
    PhpConcatenationStringRepresentationConverter.INSTANCE;

  public PhpCopyConcatenatedStringToClipboardIntention() {
    super(PsiElement.class);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    // A null presentation hides the action, so it only appears when a target exists and that
    // target is a concatenation.
    BinaryExpression expression = CONVERTER.getTargetElement(element);
    return expression != null && PhpConcatenationStringRepresentationConverter.isConcatenation(expression)
           ? Presentation.of(getFamilyName())
           : null;
  }

  @Override
  protected @NotNull ModCommand perform(@NotNull ActionContext context, @NotNull PsiElement element) {
    // perform looks up the target from the element again; when none is found, the no-op command at
    // the end is returned and the clipboard is left alone.
    BinaryExpression expression = CONVERTER.getTargetElement(element);
    if (expression != null) {
      String concatenationResult = StreamEx.of(CONVERTER.getStringParts(expression))
        .map(PhpStringPartDescriptor::getElement)
        .map(PhpCopyConcatenatedStringToClipboardIntention::resolveConstantDefaultValue)
        .map(PhpCopyConcatenatedStringToClipboardIntention::getContentForClipboard)
        .joining();
      return ModCommand.copyToClipboard(concatenationResult);
    }

    return ModCommand.nop();
  }

  /**
   * Follows a reference one level only: if a constant's value is itself another constant
   * reference, that reference is returned unchanged and later becomes "?". Unresolvable references
   * and constants without a value also fall through and are returned as they are.
   */
  private static @NotNull PsiElement resolveConstantDefaultValue(@NotNull PsiElement element) {
    if (element instanceof ConstantReference) {
      Constant constant = ObjectUtils.tryCast(((ConstantReference)element).resolve(), Constant.class);
      if (constant != null) {
        PsiElement value = constant.getValue();
        if (value != null) {
          return value;
        }
      }
    }

    if (element instanceof ClassConstantReference) {
      Field field = ObjectUtils.tryCast(((ClassConstantReference)element).resolve(), Field.class);
      if (field != null) {
        PsiElement value = field.getDefaultValue();
        if (value != null) {
          return value;
        }
      }
    }

    return element;
  }

  private static String getContentForClipboard(PsiElement element) {
    // Literal contents are unescaped according to their quote style, so escape sequences are
    // decoded before copying; any other expression becomes "?".
    return element instanceof StringLiteralExpression
           ? PhpStringUtil.unescapeText((StringLiteralExpression)element)
           : UNKNOWN_EXPRESSION_SYMBOL;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("copy.concatenated.string.to.clipboard");
  }
}
