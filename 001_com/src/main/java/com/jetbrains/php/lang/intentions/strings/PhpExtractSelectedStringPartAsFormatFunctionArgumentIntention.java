/*
 * Extracts the selected part of a plain PHP string literal inside a format function's
 * format-string argument into a new call argument, and puts "%s" in its place. isElementApplicable
 * and invoke both call getRelativeSpecificationRangesInNaturalOrder. It returns null unless the
 * literal lies inside the format-string parameter and every conversion specification there uses
 * natural order. invoke inserts the argument before it rewrites the literal, because the inserted
 * text is read from the literal's contents before the replacement.
 */
package com.jetbrains.php.lang.intentions.strings;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.highlighting.PhpConversionSpecificationParser;
import com.jetbrains.php.codeInsight.highlighting.PhpHighlightFormatStringParametersHandlerFactory;
import com.jetbrains.php.codeInsight.highlighting.PhpHighlightFormatStringParametersUsagesHandler;
import com.jetbrains.php.codeInsight.highlighting.PhpHighlightFormatStringParametersUsagesHandler.RelativeRange;
import com.jetbrains.php.lang.inspections.PhpFormatFunctionParametersMismatchInspection;
import com.jetbrains.php.lang.intentions.stringDoc.PhpHeredocToStringIntention;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringLiteralLazyStringPartDescriptor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered for any PsiElement; the element at the caret is resolved upward to its enclosing
 * string literal.
 */
public final class PhpExtractSelectedStringPartAsFormatFunctionArgumentIntention extends PsiUpdateModCommandAction<PsiElement> {

  public PhpExtractSelectedStringPartAsFormatFunctionArgumentIntention() {
    super(PsiElement.class);
  }

  @Override
  protected boolean isElementApplicable(@NotNull PsiElement element, @NotNull ActionContext context) {
    TextRange selectionRange = context.selection();
    // An empty selection leaves nothing to extract.
    if (selectionRange.isEmpty()) {
      return false;
    }

    StringLiteralExpression string = getString(element);
    // Heredoc and nowdoc literals are rejected. The selection must lie inside the literal's value
    // range, excluding quotes, and must not cut through an interpolated variable.
    if (string == null || string.isHeredoc() || PhpHeredocToStringIntention.isNowdoc(string)
        || !PhpExtractSelectedStringPartAsConcatenationOperandIntention.getAbsoluteValueRange(string).contains(selectionRange)
        || PhpExtractSelectedStringPartAsConcatenationOperandIntention.selectionRangeIntersectsStringVariables(string, selectionRange)) {
      return false;
    }

    final MultiMap<Integer, RelativeRange> relativeSpecificationRanges = getRelativeSpecificationRangesInNaturalOrder(context.project(), string);
    if (relativeSpecificationRanges == null) {
      return false;
    }

    // A selection overlapping a specification such as %d would split it, so such a selection is
    // refused.
    return !selectionRangeIntersectsSpecificationsRanges(selectionRange, string, relativeSpecificationRanges.values());
  }

  private static @Nullable StringLiteralExpression getString(@NotNull PsiElement element) {
    // Non-strict search, so the element itself may be the literal. The search stops at a
    // Statement, so a literal is never taken from an enclosing statement.
    return (StringLiteralExpression) PhpPsiUtil.getParentByCondition(element, false, StringLiteralExpression.INSTANCEOF, Statement.INSTANCEOF);
  }

  private static MultiMap<Integer, RelativeRange> getRelativeSpecificationRangesInNaturalOrder(Project project, StringLiteralExpression string) {
    PsiElement selectedFormatStringParameter = getSelectedFormatStringParameter(project, string);
    if (selectedFormatStringParameter == null) {
      return null;
    }

    // The format parameter may be built from several literals, for example a concatenation; all of
    // them are gathered so their specifications can be counted together.
    List<StringLiteralExpression> expressions = PhpFormatFunctionParametersMismatchInspection.getLiteralExpressions(selectedFormatStringParameter);

    final MultiMap<Integer, PhpConversionSpecificationParser.ConversionSpecification> specifications = PhpFormatFunctionParametersMismatchInspection
      .getConversionSpecifications(expressions);

    MultiMap<Integer, RelativeRange> result = null;
    // Positional specifications such as %1$s would make counting by position meaningless, so a
    // result is produced only when every specification is in natural order.
    if (specifications != null && ContainerUtil.and(specifications.values(), PhpConversionSpecificationParser.ConversionSpecification::naturalOrder)) {
      result = PhpHighlightFormatStringParametersUsagesHandler.getRelativeSpecificationRanges(specifications, expressions);
    }
    return result;
  }

  public static PsiElement getSelectedFormatStringParameter(Project project, @Nullable StringLiteralExpression string) {
    FunctionReference reference = PhpPsiUtil.getParentOfClass(string, FunctionReference.class);

    if (reference == null) {
      return null;
    }

    int formatStringIndex = PhpHighlightFormatStringParametersHandlerFactory.getFormatStringIndex(project, reference);
    PsiElement formatStringParameter = reference.getParameter(formatStringIndex);

    // The literal must sit inside the format-string argument itself, not inside one of the value
    // arguments. The check is non-strict, so the parameter being the literal counts.
    return PsiTreeUtil.isAncestor(formatStringParameter, string, false) ? formatStringParameter : null;
  }

  private static boolean selectionRangeIntersectsSpecificationsRanges(TextRange selectionRange,
                                                                      StringLiteralExpression string,
                                                                      Collection<RelativeRange> relativeSpecificationRanges) {
    // Moves the absolute selection into the coordinates used by RelativeRange, which start at the
    // literal's value. For example, a value starting at offset 10 and a selection of 14–17 gives
    // 4–7.
    TextRange selectionRangeInsideExpression = selectionRange.shiftLeft(PhpExtractSelectedStringPartAsConcatenationOperandIntention
      .getAbsoluteValueRange(string).getStartOffset());

    return relativeSpecificationRanges
      .stream()
      .filter(r -> r.getContainingExpression() == string)
      .anyMatch(r -> r.getRangeInsideExpression().intersectsStrict(selectionRangeInsideExpression));
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    TextRange selectionRange = context.selection();
    StringLiteralExpression string = getString(element);
    if (string == null) {
      return;
    }

    final Project project = context.project();
    final MultiMap<Integer, RelativeRange> relativeSpecificationRanges =
      getRelativeSpecificationRangesInNaturalOrder(project, string);
    if (relativeSpecificationRanges == null) {
      return;
    }

    // Same shift as in the applicability check, so both use value-relative offsets.
    TextRange selectionRangeRelativeToElement = selectionRange.shiftLeft(PhpExtractSelectedStringPartAsConcatenationOperandIntention
                                                                           .getAbsoluteValueRange(string).getStartOffset());

    // get selected format string
    PsiElement selectedFormatStringParameter = getSelectedFormatStringParameter(project, string);
    if (selectedFormatStringParameter == null) {
      return;
    }

    FunctionReference reference = PhpPsiUtil.getParentOfClass(string, FunctionReference.class);
    if (reference == null) {
      return;
    }

    // This order matters: insertion copies the selected text from the unchanged literal, and only
    // then is the literal replaced.
    insertNewFormatParameter(relativeSpecificationRanges, string, selectionRangeRelativeToElement, reference, selectedFormatStringParameter);
    replaceSelectionWithFormatParameter(selectionRangeRelativeToElement, string);
  }

  private static void replaceSelectionWithFormatParameter(TextRange range, StringLiteralExpression string) {
    String content = string.getContents();

    // For example, contents "Hello world" with range 6–11 become "Hello %s".
    String updatedContent = range.replace(content, "%s");

    // The rebuilt literal keeps the original single- or double-quote style.
    string.replace(PhpPsiElementFactory.createStringLiteralExpression(string.getProject(), updatedContent, string.isSingleQuote()));
  }

  private static void insertNewFormatParameter(final MultiMap<Integer, RelativeRange> ranges,
                                               StringLiteralExpression selectedString,
                                               TextRange selectedRange,
                                               FunctionReference functionReference,
                                               PsiElement selectedFormatStringParameter) {
    // The number of specifications before the selection equals the number of value arguments the
    // new argument must follow.
    int conversionsCountSpecificationsBeforeSelectedRange =
      countConversionsSpecificationsBeforeSelectedRange(selectedString, selectedRange, ranges);

    PsiElement argumentToAppendBefore =
      findArgumentToAppendBefore(selectedFormatStringParameter, conversionsCountSpecificationsBeforeSelectedRange);

    Project project = selectedString.getProject();

    ParameterList list = functionReference.getParameterList();
    if (list == null) {
      return;
    }

    // When a comma follows the anchor, the new argument goes after that comma and a fresh comma is
    // added after the argument. Otherwise the anchor is the last argument, so a comma is first
    // added after it.
    PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(argumentToAppendBefore, true);
    // check if trailing comma exists
    boolean hasTrailingComma = PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.opCOMMA);

    // if no comma follows, add one before the new argument
    PsiElement comma = (nextSibling != null && hasTrailingComma)
                       ? nextSibling : list.addAfter(PhpPsiElementFactory.createComma(project), argumentToAppendBefore);

    // The selected text is turned into a new literal with the same quote style as the source
    // literal.
    PsiElement extractedStringPart = list.addAfter(new PhpStringLiteralLazyStringPartDescriptor(
        project, selectedRange.substring(selectedString.getContents()), selectedString.isSingleQuote()).getElement(), comma);

    if (hasTrailingComma) {
      list.addAfter(PhpPsiElementFactory.createComma(project), extractedStringPart);
    }
  }

  private static int countConversionsSpecificationsBeforeSelectedRange(StringLiteralExpression string, TextRange range,
                                                                       MultiMap<Integer, RelativeRange> specificationsRanges) {
    // Sorts by each literal's start in the file, then by offset within the literal, so
    // specifications from concatenated literals come out in text order.
    Comparator<RelativeRange> comparator =
      Comparator.comparingInt((RelativeRange e) -> getStartOffset(e.getContainingExpression()))
                .thenComparing(e -> e.getRangeInsideExpression().getStartOffset());
    int result = 0;
    for (RelativeRange specificationRange : ContainerUtil.sorted(specificationsRanges.values(), comparator)) {
      // Counting stops at the first specification in a later literal, or later in the selected
      // literal. For example, in "%s and %d" with "and" selected (3–6), %s at 0 is counted and %d
      // at 7 stops the loop, giving 1.
      if (getStartOffset(specificationRange.getContainingExpression()) > getStartOffset(string) ||
          string == specificationRange.getContainingExpression() && specificationRange.getRangeInsideExpression().getStartOffset() > range.getStartOffset()) {
        break;
      }

      result++;
    }
    return result;
  }

  private static int getStartOffset(StringLiteralExpression string) {
    return string.getTextRange().getStartOffset();
  }

  private static @NotNull PsiElement findArgumentToAppendBefore(@NotNull PsiElement selectedFormatStringParameter,
                                                                int conversionsSpecificationsBeforeSelectedRange) {
    PsiElement argumentToAppendBefore = selectedFormatStringParameter;

    // Walks forward over expression siblings, one per counted specification. If the call has fewer
    // value arguments than that, the walk stops at the last argument.
    while (conversionsSpecificationsBeforeSelectedRange > 0) {
      final PsiElement nextSibling = PhpPsiUtil.getNextSiblingByCondition(argumentToAppendBefore, PhpExpression.INSTANCEOF);
      if (nextSibling == null) {
        break;
      }

      argumentToAppendBefore = nextSibling;
      conversionsSpecificationsBeforeSelectedRange--;
    }

    return argumentToAppendBefore;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    // The user-visible name comes from the PHP message bundle.
    return PhpBundle.message("extract.selected.string.part.as.format.function.argument");
  }
}
