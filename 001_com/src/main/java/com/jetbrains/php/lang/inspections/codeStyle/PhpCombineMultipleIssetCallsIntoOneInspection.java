/*
 * Finds runs of `&&` operands that share a side-effect status and contain two or more isset calls,
 * and offers to merge each such group into a single isset call. The visitor skips binary
 * expressions nested, through parentheses only, in an `&&` expression, so each chain is examined
 * once from its top. It flattens the chain and passes the operands to groupMergeableIssets, and
 * every resulting group yields problems. The quick fix stores only the chain and one selected
 * isset, recomputes the groups when invoked, and rebuilds the whole chain as text with the merged
 * isset placed where the group's first isset stood.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.Strings;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.patterns.PhpPatterns;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public final class PhpCombineMultipleIssetCallsIntoOneInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        if (!isTopmostLogicalAndExpression(expression)) {
          return;
        }
        // The flattened operand list drives both the grouping here and the regrouping in the fix,
        // so both must unwrap with the same operator.
        Collection<PsiElement> operands = PhpPatterns.unwrapOperation(expression, PhpTokenTypes.opAND);
        List<List<PhpIsset>> mergeableIssetsList = groupMergeableIssets(operands);
        for (List<PhpIsset> mergeableIssets : mergeableIssetsList) {
          registerProblems(mergeableIssets, expression);
        }
      }

      // Each problem carries the whole chain plus its own isset, so the fix can find the group
      // again whichever isset the user picked.
      private void registerProblems(List<PhpIsset> issetCalls, BinaryExpression expression) {
        for (PsiElement issetCall : issetCalls) {
          holder.registerProblem(issetCall, PhpBundle.message("inspection.message.multiple.isset.calls.can.be.combined.into.one"),
                                 new PhpCombineMultipleIssetCallsIntoOneFix(expression, issetCall));
          if (!isOnTheFly) {
            break; // in batch mode only the first isset call of a group is reported
          }
        }
      }
    };
  }

  // splits operands into runs with the same side-effect status and keeps runs holding at least two isset calls
  private static List<List<PhpIsset>> groupMergeableIssets(Collection<PsiElement> operands) {
    // Example: if the operands are isset($a), isset($b), f(), isset($c) and only f() may have side
    // effects, the runs are [isset($a), isset($b)], [f()] and [isset($c)], and only the first run
    // survives the size filter.
    return StreamEx.of(operands)
      .groupRuns((e1, e2) -> PhpSideEffectDetector.canContainSideEffect(e1) == PhpSideEffectDetector.canContainSideEffect(e2))
      .map(list -> ContainerUtil.filterIsInstance(list, PhpIsset.class))
      .filter(list -> list.size() >= 2)
      .toList();
  }

  /**
   * True unless the nearest ancestor that is not a parenthesized expression is an `&&` binary
   * expression; in (a && b) && c the inner a && b gets false and only the outer expression is
   * checked.
   */
  public static boolean isTopmostLogicalAndExpression(BinaryExpression expression) {
    PsiElement parent = PsiTreeUtil.skipParentsOfType(expression, ParenthesizedExpression.class);
    return !(parent instanceof BinaryExpression) || ((BinaryExpression)parent).getOperationType() != PhpTokenTypes.opAND;
  }

  /**
   * Start element is the `&&` chain and end element is the selected isset; no group is stored, so
   * a fix built on a stale tree simply finds nothing at invoke time.
   */
  private static class PhpCombineMultipleIssetCallsIntoOneFix extends LocalQuickFixOnPsiElement {
    private PhpCombineMultipleIssetCallsIntoOneFix(BinaryExpression binaryExpression, PsiElement selectedPhpIsset) {
      super(binaryExpression, selectedPhpIsset);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.combine.multiple.isset.calls.into.one");
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile psiFile,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      BinaryExpression logicalAndExpression =
        ObjectUtils.tryCast(startElement, BinaryExpression.class);
      PhpIsset selectedIssetCall = ObjectUtils.tryCast(endElement, PhpIsset.class);
      // Either element may no longer have the expected type when the fix runs, and then nothing is
      // changed.
      if (logicalAndExpression == null || selectedIssetCall == null) {
        return;
      }
      List<PsiElement> expressions = new ArrayList<>(PhpPatterns.unwrapOperation(logicalAndExpression, PhpTokenTypes.opAND));
      // Regrouping on the current tree picks the group holding the selected isset; null means it
      // is no longer part of any mergeable group.
      List<PhpIsset> phpIssets = ContainerUtil.find(groupMergeableIssets(expressions), block -> block.contains(selectedIssetCall));
      if (phpIssets == null || phpIssets.isEmpty()) {
        return;
      }
      // Example: for $x && isset($a) && $y && isset($b) with all four operands in one run, the
      // group is [isset($a), isset($b)], the before-list is [$x] and the after-list is [$y].
      List<PsiElement> expressionsBeforeFirstIsset = getElementsBeforeFirst(expressions, phpIssets);
      List<PsiElement> expressionsAfterFirstIsset = getElementsAfterFirst(expressions, phpIssets);
      PhpExpression newLogicalAndExpression =
        constructLogicalAndExpressionMergingIssetCalls(project, expressionsBeforeFirstIsset, phpIssets, expressionsAfterFirstIsset);
      if (newLogicalAndExpression == null) {
        return;
      }
      // The whole chain is replaced, so operands outside the group are also recreated from their
      // text.
      logicalAndExpression.replace(newLogicalAndExpression);
    }

    private static @Unmodifiable
    @NotNull List<PsiElement> getElementsAfterFirst(List<PsiElement> expressions, List<PhpIsset> highlightedIssets) {
      PsiElement firstItem = ContainerUtil.getFirstItem(highlightedIssets);
      if (firstItem == null) {
        return Collections.emptyList();
      }
      // Empty result when the group's first isset is not among the operands, which makes the
      // rebuilt chain contain only what precedes it plus the merged isset.
      int index = expressions.indexOf(firstItem);
      if (index < 0) {
        return Collections.emptyList();
      }
      // Keeps non-group operands from the first isset onward, so an operand between two grouped
      // issets moves after the merged call.
      return ContainerUtil.filter(ContainerUtil.subList(expressions, index),
                                  e -> !highlightedIssets.contains(e));
    }

    private static @NotNull List<PsiElement> getElementsBeforeFirst(List<PsiElement> expressions, List<PhpIsset> highlightedIssets) {
      PsiElement firstItem = ContainerUtil.getFirstItem(highlightedIssets);
      if (firstItem == null) {
        return Collections.emptyList();
      }
      int index = expressions.indexOf(firstItem);
      if (index < 0) {
        return Collections.emptyList();
      }
      // A view of the operand list up to, not including, the group's first isset.
      return expressions.subList(0, index);
    }

    private static @Nullable PhpExpression constructLogicalAndExpressionMergingIssetCalls(@NotNull Project project,
                                                                                          List<PsiElement> expressionsBeforeFirstIsset,
                                                                                          List<PhpIsset> phpIssets,
                                                                                          List<PsiElement> otherExpressionsAfterFirstIsset) {
      List<String> exprToConcat = new ArrayList<>(ContainerUtil.map(expressionsBeforeFirstIsset, PsiElement::getText));
      // Each isset may already hold several arguments, so all are flattened in group order:
      // isset($a, $b) and isset($c) become isset($a, $b, $c).
      exprToConcat.add("isset(" + phpIssets.stream()
        .flatMap(isset -> Arrays.stream(isset.getVariables()).map(v -> v.getText()))
        .collect(Collectors.joining(", ")) + ")");
      exprToConcat.addAll(ContainerUtil.map(otherExpressionsAfterFirstIsset, PsiElement::getText));
      // Operand texts are joined with " && " and reparsed; if no PhpExpression comes out, null is
      // returned and the caller leaves the code unchanged.
      return PhpPsiElementFactory.createFirstFromText(project, PhpExpression.class, Strings.join(exprToConcat, " && "));
    }
  }
}
