/*
 * Highlights the link between printf-style conversion specifications in a format string and the
 * call arguments they consume. The format argument may be one literal or a concatenation of
 * literals. Their contents are joined and parsed into specifications keyed by index. Each
 * specification's range is then split back into pieces relative to the literal holding it and
 * mapped to document offsets. computeUsages picks one specification index, either from the caret
 * inside the format string or from the selected argument's distance to it, and highlights that
 * specification's pieces plus the matching argument.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.highlighting.PhpConversionSpecificationParser.ConversionSpecification;
import com.jetbrains.php.lang.intentions.stringDoc.PhpHeredocToStringIntention;
import com.jetbrains.php.lang.intentions.strings.converters.PhpConcatenationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpInterpolationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringPartDescriptor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpHighlightFormatStringParametersUsagesHandler extends HighlightUsagesHandlerBase<@NotNull StringLiteralExpression> {

  /**
   * Position of the format argument in myParameters.
   */
  private final int myFormatExpressionIndex;
  /**
   * Position of the argument under the caret; it equals myFormatExpressionIndex when the caret is
   * in the format string.
   */
  private final int mySelectedParameterIndex;
  /**
   * Unwrapped argument array built by the factory; every index in this class refers to it.
   */
  private final PsiElement[] myParameters;

  PhpHighlightFormatStringParametersUsagesHandler(Editor editor,
                                                  PsiFile file,
                                                  int formatExpressionIndex,
                                                  int selectedParameterIndex,
                                                  PsiElement[] parameters) {
    super(editor, file);
    myFormatExpressionIndex = formatExpressionIndex;
    mySelectedParameterIndex = selectedParameterIndex;
    myParameters = parameters;
  }

  @Override
  public @NotNull List<StringLiteralExpression> getTargets() {
    // An empty list here makes getSpecificationsWithIndices return null, so computeUsages
    // highlights nothing.
    return getLiterals(myParameters[myFormatExpressionIndex]);
  }

  public static @NotNull List<StringLiteralExpression> getLiterals(PsiElement parameter) {
    if (parameter instanceof StringLiteralExpression) {
      return Collections.singletonList((StringLiteralExpression)parameter);
    }
    else if (PhpConcatenationStringRepresentationConverter.isConcatenation(parameter)) {
      return getLiteralExpressions((BinaryExpression)parameter);
    }

    return Collections.emptyList();
  }

  /**
   * Only an all-literal concatenation with one quoting style yields its literals in order. `'%s' .
   * $x` has a non-literal part, so the part and literal counts differ, and mixing single and
   * double quotes also gives an empty list.
   */
  public static @NotNull List<StringLiteralExpression> getLiteralExpressions(BinaryExpression parameter) {
    List<PsiElement> parts = ContainerUtil.map(PhpConcatenationStringRepresentationConverter.INSTANCE.getStringParts(parameter),
                                               PhpStringPartDescriptor::getElement);
    List<StringLiteralExpression> expressions = ContainerUtil.filterIsInstance(parts, StringLiteralExpression.class);

    // Distinct by isSingleQuote keeps one literal per quote style, so a count of two means the
    // styles are mixed.
    boolean allExpressionHaveSameQuotes =
      StreamEx.of(expressions).distinct(StringLiteralExpression::isSingleQuote).limit(2).count() <= 1;

    return expressions.size() == parts.size() && allExpressionHaveSameQuotes ? expressions : Collections.emptyList();
  }

  @Override
  protected void selectTargets(@NotNull List<? extends StringLiteralExpression> targets,
                               @NotNull Consumer<? super List<? extends StringLiteralExpression>> selectionConsumer) {
    // All literals of the format argument are used together, without offering a choice.
    selectionConsumer.consume(targets);
  }

  @Override
  public void computeUsages(@NotNull List<? extends StringLiteralExpression> targets) {
    MultiMap<Integer, ConversionSpecification> specificationsWithIndices = getSpecificationsWithIndices(targets);

    if (specificationsWithIndices == null) {
      return;
    }

    MultiMap<Integer, RelativeRange> relativeSpecificationRanges = getRelativeSpecificationRanges(specificationsWithIndices, targets);

    // Example: with the format at index 0 and the caret on argument 2, the specification index is
    // 2, so the argument right after the format string maps to key 1. From inside the format
    // string, the index is that of the specification under the caret, or -1 if there is none.
    int specificationIndex = mySelectedParameterIndex == myFormatExpressionIndex
                             ? resolveConversionIndexFromCaret(relativeSpecificationRanges)
                             : mySelectedParameterIndex - myFormatExpressionIndex;

    addSpecificationsUsages(relativeSpecificationRanges, specificationIndex);

    // No specification has this index, so no argument is highlighted.
    if (relativeSpecificationRanges.get(specificationIndex).isEmpty()) {
      return;
    }

    // A negative index passes through unchanged and is treated as out of range by getParameter.
    int parameterIndex = specificationIndex >= 0 ? (myFormatExpressionIndex + specificationIndex) : specificationIndex;

    PsiElement parameter = getParameter(myParameters, parameterIndex);

    if (parameter == null) {
      return;
    }

    // The argument's range includes its spread operator.
    myReadUsages.add(PhpHighlightFormatStringParametersHandlerFactory.getArgumentRangeUnpackingAware(parameter));

    // Reflect the possibility that unpacking argument may supply multiple parameters at once
    if (parameter == ArrayUtil.getLastElement(myParameters) && PhpPsiUtil.isArgumentUnpacking(parameter)) {
      relativeSpecificationRanges.keySet()
        .stream()
        .filter(index -> index != specificationIndex && index > myParameters.length - myFormatExpressionIndex - 2)
        .forEach(index -> addSpecificationsUsages(relativeSpecificationRanges, index));
    }
  }


  /**
   * Returns null only for empty targets. The first literal's quoting, single-quoted or nowdoc,
   * decides how the joined contents are parsed; getLiteralExpressions ensures that concatenated
   * literals share one quoting style.
   */
  public static @Nullable MultiMap<Integer, ConversionSpecification> getSpecificationsWithIndices(@NotNull List<? extends StringLiteralExpression> targets) {
    StringLiteralExpression formatExpression = ContainerUtil.getFirstItem(targets);
    if (formatExpression == null) {
      return null;
    }
    String contents = PhpInterpolationStringRepresentationConverter.createExpressionContent(targets);

    return PhpConversionSpecificationParser
      .parseConversionSpecifications(contents, formatExpression.isSingleQuote() || PhpHeredocToStringIntention.isNowdoc(formatExpression));
  }

  /**
   * An out-of-range index falls back to a trailing unpacked argument, such as `$rest` in
   * `...$rest`, because it may supply the missing values; otherwise the result is null.
   */
  public static @Nullable PsiElement getParameter(PsiElement[] parameters, int parameterIndex) {
    if (parameterIndex < 0 || parameterIndex >= parameters.length) {
      PsiElement last = ArrayUtil.getLastElement(parameters);
      return PhpPsiUtil.isArgumentUnpacking(last) ? last : null;
    }

    return parameters[parameterIndex];
  }

  private void addSpecificationsUsages(MultiMap<Integer, RelativeRange> relativeSpecificationRanges,
                                       int specificationIndex) {
    // Each piece becomes its own read usage, so a specification split across concatenated literals
    // is highlighted in every literal it touches.
    for (RelativeRange pair : relativeSpecificationRanges.get(specificationIndex)) {
      myReadUsages.add(getRangeInsideDocument(pair.getContainingExpression(), pair.getRangeInsideExpression()));
    }
  }

  @Override
  public boolean highlightReferences() {
    return true;
  }

  /**
   * One piece of a specification: the literal holding it and the range relative to that literal's
   * contents, not to the document.
   */
  public static final class RelativeRange {
    private final @NotNull StringLiteralExpression containingExpression;
    private final @NotNull TextRange rangeInsideExpression;

    private RelativeRange(@NotNull StringLiteralExpression containingExpression, @NotNull TextRange rangeInsideExpression) {
      this.containingExpression = containingExpression;
      this.rangeInsideExpression = rangeInsideExpression;
    }

    public @NotNull StringLiteralExpression getContainingExpression() {
      return containingExpression;
    }

    public @NotNull TextRange getRangeInsideExpression() {
      return rangeInsideExpression;
    }
  }

  /**
   * Example: literals 'ab%' and 's' join to "ab%s" with ranges [0,3) and [3,4). The specification
   * [2,4) becomes [2,3) in the first literal and [0,1) in the second after shifting left by 3.
   */
  public static @NotNull MultiMap<Integer, RelativeRange> getRelativeSpecificationRanges(MultiMap<Integer, ConversionSpecification> specifications,
                                                                                  List<? extends StringLiteralExpression> targets) {
    Map<TextRange, StringLiteralExpression> rangesInsideResultingFormatString = getRangesWithExpressionInsideResultingFormatString(targets);

    MultiMap<Integer, RelativeRange> result = new MultiMap<>();

    for (Map.Entry<Integer, Collection<ConversionSpecification>> entry : specifications.entrySet()) {
      for (ConversionSpecification specification : entry.getValue()) {
        // Each specification is intersected with every literal range; null or empty intersections
        // are skipped.
        for (Map.Entry<TextRange, StringLiteralExpression> e : rangesInsideResultingFormatString.entrySet()) {
          TextRange expressionRangeInsideFormatString = e.getKey();
          TextRange specificationRangeInsideFormatString = expressionRangeInsideFormatString.intersection(specification.getRangeInElement());

          if (specificationRangeInsideFormatString != null && !specificationRangeInsideFormatString.isEmpty()) {
            result.putValue(entry.getKey(),
                            new RelativeRange(e.getValue(),
                                              specificationRangeInsideFormatString.shiftLeft(expressionRangeInsideFormatString.getStartOffset())));
          }
        }
      }
    }

    return result;
  }

  /**
   * Assigns each literal the consecutive range its contents occupy in the joined string, so the
   * order of targets must match the order in which their contents were joined for parsing.
   */
  private static @NotNull Map<TextRange, StringLiteralExpression> getRangesWithExpressionInsideResultingFormatString(
    List<? extends StringLiteralExpression> targets) {
    int lastOffset = 0;

    Map<TextRange, StringLiteralExpression> result = new HashMap<>();

    for (StringLiteralExpression target : targets) {
      int length = target.getContents().length();

      TextRange range = TextRange.create(lastOffset, lastOffset + length);
      result.put(range, target);
      lastOffset = range.getEndOffset();
    }

    return result;
  }

  /**
   * Maps a range within a literal's contents to document offsets through injectedToHost, then
   * shifts by the literal's offset and by the start of its value range past the opening quote.
   * Example: `'%s'` at offset 10 with a value range starting at 1 turns [0,2) into [11,13).
   */
  private static @NotNull TextRange getRangeInsideDocument(@NotNull StringLiteralExpression formatExpression,
                                                    @NotNull TextRange rangeInsideExpression) {
    return InjectedLanguageManager.getInstance(formatExpression.getProject())
      .injectedToHost(formatExpression, rangeInsideExpression)
      .shiftRight(formatExpression.getTextOffset())
      .shiftRight(formatExpression.getValueRange().getStartOffset());
  }

  /**
   * Returns the key of the first specification that has a piece under the caret within the literal
   * containing the caret, or -1 when none matches.
   */
  private int resolveConversionIndexFromCaret(@NotNull MultiMap<Integer, RelativeRange> specificationRelativeRanges) {
    int caretOffset = myEditor.getCaretModel().getOffset();
    StringLiteralExpression selectedLiteralExpression =
      PhpPsiUtil.getParentOfClass(myFile.findElementAt(caretOffset), false, StringLiteralExpression.class);

    return StreamEx.of(specificationRelativeRanges.entrySet())
      .findFirst(e -> specificationAtCaretOffsetExists(caretOffset, selectedLiteralExpression, e.getValue()))
      .map(Map.Entry::getKey)
      .orElse(-1);
  }

  /**
   * The identity check limits matching to pieces of the caret's literal, so an equal relative
   * range in another concatenated literal cannot match.
   */
  private static boolean specificationAtCaretOffsetExists(int caretOffset, StringLiteralExpression formatExpression, Collection<RelativeRange> specifications) {
    return specifications.stream()
      .filter(e -> e.getContainingExpression() == formatExpression)
      .map(e -> getRangeInsideDocument(formatExpression, e.getRangeInsideExpression()))
      .anyMatch(range -> range.containsOffset(caretOffset));

  }
}
