/*
 * Reports assignments to fields and return statements whose integer range type cannot overlap the
 * expected integer range type. The visitor takes the expected type from the resolved field or from
 * the enclosing function's doc type, takes the actual type from the assigned or returned
 * expression, and passes both to getErrorMessage. That method turns each type into a list of
 * ranges through getIntRanges. It stays silent unless both lists are usable and no pair of ranges
 * intersects.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Range;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpIntRangesMismatchInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        // Self-assignment expressions are skipped, so only plain assignments are checked.
        if (assignmentExpression instanceof SelfAssignmentExpression) return;

        // Only assignments whose target is a field reference are checked; assignments to local
        // variables return here.
        FieldReference variable = ObjectUtils.tryCast(assignmentExpression.getVariable(), FieldReference.class);
        if (variable == null) return;

        PhpType expected = PhpType.from(variable.resolve());
        PhpPsiElement actual = assignmentExpression.getValue_2();
        String message = getErrorMessage(holder.getProject(), expected, PhpType.from(actual));
        if (message != null) {
          holder.registerProblem(assignmentExpression, message);
        }
      }

      public void visitPhpReturn(PhpReturn returnStatement) {
        Function containingFunction = PhpPsiUtil.getParentOfClass(returnStatement, Function.class);
        // A return outside any function gets an empty expected type, which yields no ranges, so
        // getErrorMessage returns null and nothing is reported.
        final PhpType expected = containingFunction != null ? containingFunction.getDocType() : PhpType.EMPTY;
        String message = getErrorMessage(holder.getProject(), expected,
                                         PhpType.from(returnStatement.getArgument()));
        if (message != null) {
          holder.registerProblem(returnStatement, message);
        }
      }
    };
  }

  /**
   * Returns null when either type is not made up entirely of int ranges, or when at least one
   * actual range overlaps at least one expected range. For example, expected <0, 10> and actual
   * <20, 30> give max(0, 20) = 20 > min(10, 30) = 10, so the message lists "<0, 10>" and "<20,
   * 30>".
   */
  public static @Nullable @InspectionMessage String getErrorMessage(@NotNull Project project, @NotNull PhpType expected,
                                                                    @NotNull PhpType actual) {
    List<Range<Integer>> valueRanges = getIntRanges(project, actual);
    if (valueRanges.isEmpty()) {
      return null;
    }
    List<Range<Integer>> variableRanges = getIntRanges(project, expected);
    if (variableRanges.isEmpty()) {
      return null;
    }
    if (ContainerUtil.exists(valueRanges, valueRange -> ContainerUtil.exists(variableRanges, variableRange -> intersects(variableRange, valueRange)))) {
      return null;
    }
    return PhpBundle.message("inspection.message.value.ranges.mismatch.expected.actual", format(variableRanges), format(valueRanges));
  }

  private static String format(List<Range<Integer>> ranges) {
    // Ranges are joined with a bare comma, so two ranges print as "<0, 5>,<8, 9>".
    return StringUtil.join(ranges, range -> String.format("<%s, %s>", range.getFrom(), range.getTo()), ",");
  }

  private static boolean intersects(@NotNull Range<Integer> f, @NotNull Range<Integer> s) {
    // Bounds are inclusive: <0, 5> and <5, 9> intersect because max(0, 5) = 5 <= min(5, 9) = 5.
    return Math.max(f.getFrom(), s.getFrom()) <= Math.min(f.getTo(), s.getTo());
  }

  private static boolean isValidIntRanges(final List<@Nullable Range<Integer>> valueTypes ) {
    // A null entry means one type component had no int range bounds, so a type that mixes an int
    // range with any other type makes the whole list unusable.
    return !valueTypes.isEmpty() && !valueTypes.contains(null);
  }

  private static @NotNull List<@Nullable Range<Integer>> getIntRanges(Project project, PhpType type) {
    // The type is resolved globally and null components are dropped. Each component is then mapped
    // to its range bounds, giving null where it has none.
    final List<@Nullable Range<Integer>> res = ContainerUtil.map(type.global(project).filterNull().getTypesWithParametrisedParts(), PhpType::getIntRangeBounds);
    return isValidIntRanges(res) ? res : Collections.emptyList();
  }
}
