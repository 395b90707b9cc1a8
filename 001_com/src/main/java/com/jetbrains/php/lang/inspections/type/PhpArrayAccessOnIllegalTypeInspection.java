/*
 * Inspects each array access expression by taking the accessed value when it is typed and not
 * itself an array access. It first scans the local, unresolved types for any allowed one so that
 * global resolution can be avoided. If none is found, it resolves the types globally, drops
 * unknowns and reports only when every remaining type is disallowed.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports array access on values whose resolved types are all non-string scalars or true.
 */
public final class PhpArrayAccessOnIllegalTypeInspection extends PhpInspection {
  /**
   * Scalar types with string filtered out. Together with true, these are the types on which array
   * access is flagged.
   */
  private static final PhpType NOT_ALLOWED_TYPES = PhpType.SCALAR.filter(PhpType.STRING);

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
        PhpTypedElement reference = ObjectUtils.tryCast(expression.getValue(), PhpTypedElement.class);
        // Nested accesses like $a[0][1] are skipped, so only the outermost base value is judged.
        if (reference == null || reference instanceof ArrayAccessExpression) return;

        PhpType type = reference.getType();
        // This is a quick local pass: one allowed known type is enough to stop before the costlier
        // global resolution.
        if (ContainerUtil.exists(type.filterUnknown().getTypes(), typeName -> isAllowedType(typeName))) {
          return;
        }

        PhpType referenceType = type.global(expression.getProject()).filterUnknown();
        // Nothing is known once unknowns are dropped, so no report is made.
        if (referenceType.isEmpty()) {
          return;
        }
        // Reports only when all types are disallowed. For example, int|array is not reported, but
        // int|float is.
        if (ContainerUtil.all(referenceType.getTypes(), Conditions.not(typeName -> isAllowedType(typeName)))) {
          holder.registerProblem(expression.getValue(),
                                 PhpBundle.message("inspection.message.illegal.array.offset.access", referenceType.toStringResolved()));
        }
      }
    };
  }

  private static boolean isAllowedType(String t) {
    // A type name is allowed when it is neither in the filtered scalar set nor true.
    return !NOT_ALLOWED_TYPES.getTypes().contains(t) && !PhpType.TRUE.getTypes().contains(t);
  }

  @Override
  protected @Nullable ProblemHighlightType getPhp8CustomSeverity() {
    return ProblemHighlightType.WARNING;
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP740;
  }
}
