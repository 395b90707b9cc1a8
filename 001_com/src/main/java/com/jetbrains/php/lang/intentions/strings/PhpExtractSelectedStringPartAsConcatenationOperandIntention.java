/*
 * Splits a PHP string literal at the editor selection into the text before it, the selected text
 * and the text after it. Those pieces are handed to the concatenation converter as the target
 * form, so the selection becomes its own concatenation operand. The nested supplier decides
 * availability and builds the pieces from the literal's raw contents. The intention is withheld
 * when only one piece results, because there would be nothing to split.
 */
package com.jetbrains.php.lang.intentions.strings;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.stringDoc.PhpHeredocToStringIntention;
import com.jetbrains.php.lang.intentions.strings.converters.PhpConcatenationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpInterpolationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringLiteralLazyStringPartDescriptor;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringPartDescriptor;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringRepresentationPartsSupplier;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExtractSelectedStringPartAsConcatenationOperandIntention
  extends PhpConvertStringRepresentationIntentionBase<StringLiteralExpression, BinaryExpression> {

  @Override
  protected PhpStringRepresentationPartsSupplier<StringLiteralExpression> getFromRepresentationPartsSupplier() {
    return PhpExtractSelectedStringPartStringRepresentationPartsSupplier.INSTANCE;
  }

  @Override
  protected @Nullable Presentation getPresentation(Project project, StringLiteralExpression targetElement, List<PhpStringPartDescriptor> parts) {
    // One part means the selection covers the whole value (no text before or after it), so no
    // concatenation would be produced.
    return parts.size() > 1 ? super.getPresentation(project, targetElement, parts) : null;
  }

  @Override
  protected PhpStringRepresentationConverter<BinaryExpression> getToConverter() {
    return PhpConcatenationStringRepresentationConverter.INSTANCE;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("extract.selected.string.part.as.concatenation.operand");
  }

  /**
   * Converts the element-relative value range (the text inside the quotes) into document offsets;
   * for 'abc' starting at offset 100, the value range (1,4) becomes (101,104).
   */
  public static @NotNull TextRange getAbsoluteValueRange(@NotNull StringLiteralExpression element) {
    return element.getValueRange().shiftRight(element.getTextRange().getStartOffset());
  }

  /**
   * True only when some variable embedded in the literal crosses a selection edge. A variable
   * fully inside the selection or fully outside it does not count, and ranges that only touch at
   * an endpoint do not count either. For example, selection (5,8) against variable (7,10) gives
   * true.
   */
  public static boolean selectionRangeIntersectsStringVariables(@NotNull StringLiteralExpression element, @NotNull TextRange selectionRange) {
    return PhpPsiUtil.getChildren(element, Variable.INSTANCEOF)
      .stream()
      .map(PsiElement::getTextRange)
      .anyMatch(variableRange -> !selectionRange.contains(variableRange) && selectionRange.intersectsStrict(variableRange));
  }

  private static class PhpExtractSelectedStringPartStringRepresentationPartsSupplier implements PhpStringRepresentationPartsSupplier<StringLiteralExpression> {
    static final PhpStringRepresentationPartsSupplier<StringLiteralExpression> INSTANCE = new PhpExtractSelectedStringPartStringRepresentationPartsSupplier();

    @Override
    public @NotNull List<PhpStringPartDescriptor> getStringParts(@NotNull StringLiteralExpression element,
                                                                 @NotNull ActionContext context) {
      List<PhpStringPartDescriptor> result = new SmartList<>();

      // Shifting by the value start makes the selection offsets index into the contents; for
      // contents "hello world" a selection over "world" becomes (6,11).
      TextRange selectionRangeRelativeToElement =
        context.selection().shiftLeft(getAbsoluteValueRange(element).getStartOffset());
      String contents = element.getContents();
      Project project = element.getProject();
      boolean singleQuote = element.isSingleQuote();
      // Leading and trailing parts are added only when non-empty. With (6,11) this gives "hello "
      // and "world", and no trailing part, because 11 equals the contents length.
      if (selectionRangeRelativeToElement.getStartOffset() > 0) {
        result.add(
          new PhpStringLiteralLazyStringPartDescriptor(project, contents.substring(0, selectionRangeRelativeToElement.getStartOffset()), singleQuote));
      }

      // Each part keeps the literal's quote style, so escape sequences copied from the raw
      // contents keep the same meaning in the new operands.
      result.add(new PhpStringLiteralLazyStringPartDescriptor(project, selectionRangeRelativeToElement.substring(contents), singleQuote));

      if (selectionRangeRelativeToElement.getEndOffset() < contents.length()) {
        result.add(
          new PhpStringLiteralLazyStringPartDescriptor(project, contents.substring(selectionRangeRelativeToElement.getEndOffset()), singleQuote));
      }

      return result;
    }

    @Override
    public boolean isAvailable(@NotNull StringLiteralExpression element, @NotNull ActionContext context) {
      TextRange selectionRange = context.selection();
      // Requires a non-empty selection that lies inside the quoted value, a literal that is
      // neither heredoc nor nowdoc, and no embedded variable cut by the selection; any failed
      // check makes the action unavailable.
      if (!selectionRange.isEmpty() &&
          getAbsoluteValueRange(element).contains(selectionRange) &&
          !element.isHeredoc() &&
          !PhpHeredocToStringIntention.isNowdoc(element) &&
          !selectionRangeIntersectsStringVariables(element, selectionRange)) {
        return true;
      }
      return false;
    }

    @Override
    public @Nullable StringLiteralExpression getTargetElement(@NotNull PsiElement element) {
      // Reuses the interpolation converter's lookup to find the string literal from the element
      // under the caret.
      return PhpInterpolationStringRepresentationConverter.INSTANCE.getTargetElement(element);
    }
  }
}
