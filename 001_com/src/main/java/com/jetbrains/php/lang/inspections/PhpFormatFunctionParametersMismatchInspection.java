/*
 * Checks format-style calls by parsing the conversion specifications in the format string and
 * matching them against the arguments after it. Both function and method calls go through
 * checkReference. It finds the format argument, collects its literal pieces, and parses them into
 * a map keyed by argument position counted from 1 after the format string. Then it runs two
 * independent checks. Specifications whose position has no argument are highlighted inside the
 * string, and extra arguments that no specification refers to are reported.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.highlighting.PhpConversionSpecificationParser;
import com.jetbrains.php.codeInsight.highlighting.PhpHighlightFormatStringParametersHandlerFactory;
import com.jetbrains.php.codeInsight.highlighting.PhpHighlightFormatStringParametersUsagesHandler;
import com.jetbrains.php.lang.intentions.stringDoc.PhpHeredocToStringIntention;
import com.jetbrains.php.lang.intentions.strings.converters.PhpConcatenationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpInterpolationStringRepresentationConverter;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFormatFunctionParametersMismatchInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        checkReference(reference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        checkReference(reference);
      }

      private void checkReference(FunctionReference reference) {
        // A negative index means the factory doesn't treat this call as a format function.
        int formatStringIndex = PhpHighlightFormatStringParametersHandlerFactory.getFormatStringIndex(holder.getProject(), reference);
        PsiElement[] parameters = reference.getParameters();
        // A call that supplies fewer arguments than the format position is left alone, as is any
        // non-format call.
        if (formatStringIndex < 0 || formatStringIndex >= parameters.length) {
          return;
        }

        // An argument that is neither a literal nor a concatenation gives an empty list. That
        // leads to a null map below, and the call goes unchecked.
        List<StringLiteralExpression> expressions = getLiteralExpressions(parameters[formatStringIndex]);
        MultiMap<Integer, PhpConversionSpecificationParser.ConversionSpecification>
          specifications = getConversionSpecifications(expressions);
        if (specifications == null) {
          return;
        }

        checkFormatStringSpecifications(formatStringIndex, parameters, specifications, expressions);
        checkParameters(formatStringIndex, parameters, specifications);
      }

      private void checkParameters(int formatStringIndex,
                                   PsiElement[] parameters,
                                   MultiMap<Integer, PhpConversionSpecificationParser.ConversionSpecification> specifications) {
        // Argument i maps to key i - formatStringIndex. For sprintf("%s", $a, $b) the index is 0,
        // so $b is argument 2. Key 2 is absent, so $b is reported.
        for (int i = formatStringIndex + 1; i < parameters.length; i++) {
          if (!specifications.containsKey(i - formatStringIndex)) {
            holder.registerProblem(parameters[i], getParameterMessage());
          }
        }
      }

      private void checkFormatStringSpecifications(int formatStringIndex,
                                                   PsiElement[] parameters,
                                                   MultiMap<Integer, PhpConversionSpecificationParser.ConversionSpecification> specifications,
                                                   List<StringLiteralExpression> expressions) {
        // Unpacking only switches off the missing-argument check; checkParameters still reports
        // unused arguments.
        if (IntStream.range(0, parameters.length)
              .filter(i -> i > formatStringIndex)
              .anyMatch(i -> PhpPsiUtil.isArgumentUnpacking(parameters[i]))) {
          // ignore: an array is unpacked and can hide other parameters
          return;
        }

        // Each range is relative to the value of its own literal piece. Shifting it by the value
        // range start turns it into an offset within that literal element, so quotes are accounted
        // for.
        MultiMap<Integer, PhpHighlightFormatStringParametersUsagesHandler.RelativeRange> relativeSpecificationRanges =
          PhpHighlightFormatStringParametersUsagesHandler.getRelativeSpecificationRanges(specifications, expressions);
        // Key plus format index is the argument index the specification needs. For sprintf("%s
        // %s", $a), length is 2 and key 2 gives 2 >= 2, so the second %s is highlighted.
        relativeSpecificationRanges.entrySet()
          .stream()
          .filter(e -> e.getKey() + formatStringIndex >= parameters.length)
          .flatMap(e -> e.getValue().stream())
          .forEach(e -> holder.registerProblem(e.getContainingExpression(),
                                               e.getRangeInsideExpression().shiftRight(e.getContainingExpression().getValueRange().getStartOffset()),
                                               getStringMessage()));
      }
    };
  }

  /**
   * Returns null for an empty list. Otherwise the pieces are joined into one content string. Only
   * the first piece's quoting decides whether the parser sees single-quoted or nowdoc text.
   */
  @Nullable
  public static MultiMap<Integer, PhpConversionSpecificationParser.ConversionSpecification> getConversionSpecifications(List<StringLiteralExpression> expressions) {
    StringLiteralExpression expression = ContainerUtil.getFirstItem(expressions);
    if (expression == null) {
      return null;
    }
    String content = PhpInterpolationStringRepresentationConverter.createExpressionContent(expressions);
    return PhpConversionSpecificationParser.parseConversionSpecifications(
      content, expression.isSingleQuote() || PhpHeredocToStringIntention.isNowdoc(expression));
  }

  /**
   * A single literal becomes a one-element list, and a concatenation is split into its literal
   * pieces. Anything else yields an empty list, which getConversionSpecifications turns into null.
   */
  public static @NotNull List<StringLiteralExpression> getLiteralExpressions(PsiElement argument) {
    if (argument instanceof StringLiteralExpression) {
      return Collections.singletonList((StringLiteralExpression)argument);
    }
    if (PhpConcatenationStringRepresentationConverter.isConcatenation(argument)) {
      return PhpHighlightFormatStringParametersUsagesHandler.getLiteralExpressions((BinaryExpression)argument);
    }
    return Collections.emptyList();
  }

  @InspectionMessage
  private static String getParameterMessage() {
    return PhpBundle.message("inspection.format.function.parameters.mismatch.parameter");
  }

  @InspectionMessage
  private static String getStringMessage() {
    return PhpBundle.message("inspection.format.function.parameters.mismatch.conversion.specification");
  }
}
