/*
 * Reports == and != comparisons where both operands are typed as objects, attaching a quick fix to
 * each report. Comparisons with a number or string literal on either side are skipped before any
 * types are looked at. isObject then judges each operand from its global type. It ignores null and
 * unknown parts, and rejects any type that mixes in primitives or plural types, can be converted
 * to DateTimeInterface, or is an enum.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpNonStrictObjectEqualityQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 1. non scalar and non-null type
 * 2. non integer and non float type
 * <pre><code>
 *    try {
 *      if ($user != $user2) {
 *      }
 *    }
 *    catch (Exception $e) {
 *    }
 * </code></pre>
 */
public final class PhpNonStrictObjectEqualityInspection extends PhpInspection {

  /**
   * Bundle key for the warning text shown with every report.
   */
  private static final String WARNING_KEY = "inspection.non.strict.object.equality";
  /**
   * Operand types convertible to this interface are never treated as objects, so comparisons
   * between them are not reported.
   */
  private static final PhpType DATETIME = PhpType.builder().add("\\DateTimeInterface").build();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(@NotNull final BinaryExpression element) {
        PsiElement operation = element.getOperation();
        IElementType[] operations = {PhpTokenTypes.opEQUAL, PhpTokenTypes.opNOT_EQUAL};
        if (PhpPsiUtil.isOfType(operation, operations)) {
          PsiElement left = element.getLeftOperand();
          PsiElement right = element.getRightOperand();
          // A literal on either side means the comparison is not between two objects.
          if (PhpPsiUtil.isOfType(right, PhpElementTypes.NUMBER, PhpElementTypes.STRING)
              || PhpPsiUtil.isOfType(left, PhpElementTypes.NUMBER, PhpElementTypes.STRING)) {
            return;
          }
          if (isObject(left) && isObject(right)) {
            String warning = PhpBundle.message(WARNING_KEY);
            holder.registerProblem(operation, warning, PhpNonStrictObjectEqualityQuickFix.INSTANCE);
          }
        }
      }
    };
  }

  private static boolean isObject(@Nullable PsiElement element) {
    if (element instanceof PhpTypedElement phpTypedElement) {
      Project project = element.getProject();
      // Null and unknown parts are dropped first, so a nullable \Foo|null is judged the same as
      // \Foo.
      PhpType type = phpTypedElement.getGlobalType().filterNull().filterUnknown();
      PhpType typeNoPrimitiveAndPlural = type.filterPrimitives().filterPlurals();
      // A type made only of primitives or plural types, or one left empty after filtering, does
      // not count as an object.
      if (typeNoPrimitiveAndPlural.isEmpty()) return false;
      // Any drop in size means a primitive or plural type was removed. For \Foo|int the sizes are
      // 2 and 1, so the operand is not treated as an object.
      boolean containsPrimitiveOrPlural = type.size() - typeNoPrimitiveAndPlural.size() > 0;
      return !containsPrimitiveOrPlural
             && !DATETIME.isConvertibleFrom(type, PhpIndex.getInstance(project))
             && !PhpAnnotatorVisitor.isEnum(project, type);
    }
    return false;
  }
}
