/*
 * Checks operand types of PHP 8 arithmetic, bitwise, shift and unary operators. The visitor sends
 * self-assignments, binary and unary expressions into one check method, passing a lazy supplier
 * for the left type and the right operand. The check first filters by operator, then gives up on
 * mixed or ambiguous types. It then allows array plus array, and finally reports only when some
 * side shares no type with the allowed set. A self-assignment's left type is resolved with that
 * variable excluded as an anchor and is cached until the next PSI change.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports arithmetic, bitwise and shift operators (PHP 8+) whose operand types are not supported for such operations.
 * Addition of two arrays is allowed.
 */
public final class PhpArithmeticTypeCheckInspection extends PhpInspection {
  /**
   * Operators the check acts on: math, bit, shift and unary operators, minus logical not, clone
   * and the cast operators.
   */
  private static final TokenSet TYPE_CHECKED_PHP8_OPERATORS = TokenSet.andNot(
    TokenSet.orSet(PhpTokenTypes.tsMATH_OPS,
                   PhpTokenTypes.tsBIT_OPS,
                   PhpTokenTypes.tsSHIFT_OPS,
                   PhpTokenTypes.tsUNARY_POSTFIX_OPS,
                   PhpTokenTypes.tsUNARY_PREFIX_OPS),
    TokenSet.orSet(TokenSet.create(PhpTokenTypes.opNOT, PhpTokenTypes.kwCLONE), PhpTokenTypes.CAST_OPERATORS)
  );

  /**
   * A side passes if its resolved type shares at least one entry with this set. For example,
   * int|array passes because int is in it.
   */
  private static final PhpType ALLOWED_FOR_MATH_IN_800 = new PhpType()
    .add(PhpType.NUMBER)
    .add(PhpType.FLOAT_INT)
    .add(PhpType.BOOLEAN)
    .add(PhpType.NULL)
    .add(PhpType.STRING)
    .add("\\GMP")
    .add(PhpType.MIXED)
    .add(PhpType.VOID)
    .add("\\Decimal\\Decimal");
  //todo add any other built-in classes representing math numbers

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
        // The left type comes from the assigned variable with this expression left out of its type
        // resolution, so the operand being checked does not feed its own type.
        check(expression, expression.getOperation(), PhpCodeEditUtil.convertAssigmentOperations(expression.getOperationType()),
              () -> getTypeFromSelfAssignmentVariableWithoutCurrentExpression(expression.getVariable()), expression.getValue());
      }

      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        check(expression, expression.getOperation(), expression.getOperationType(),
              () -> new PhpType().add(expression.getLeftOperand()), expression.getRightOperand());
      }

      @Override
      public void visitPhpUnaryExpression(UnaryExpression expression) {
        // A unary expression has no left operand, so its supplier yields the empty type and the
        // operand is passed as the right side.
        check(expression, expression.getOperation(), PsiUtilCore.getElementType(expression.getOperation()), () -> PhpType.EMPTY, expression.getValue());
      }

      private void check(@NotNull PhpExpression mark,
                         @Nullable PsiElement operation,
                         @Nullable IElementType operationType,
                         Supplier<@NotNull PhpType> leftTypeSupplier,
                         @Nullable PsiElement right) {
        if (TYPE_CHECKED_PHP8_OPERATORS.contains(operationType)) {
          Project project = holder.getProject();
          // The right type is built and tested for mixed before the supplier runs, so the possibly
          // costly left-side resolution is skipped whenever the right side is already mixed.
          PhpType rtNonGlobal = new PhpType().add(right);

          if (PhpType.intersects(rtNonGlobal, PhpType.MIXED)) return;

          PhpType ltNonGlobal = leftTypeSupplier.get();
          if (PhpType.intersects(ltNonGlobal, PhpType.MIXED)) return;

          // Types are resolved globally only after the cheap local mixed checks, and any ambiguous
          // result ends the check without a report.
          PhpType lt = ltNonGlobal.global(project);
          if (lt.isAmbiguous()) return;
          PhpType rt = rtNonGlobal.global(project);
          if (rt.isAmbiguous()) return;

          // For + and +=, the check passes when at least one type on each side is an array. For
          // example, [1] + [2] is accepted even though arrays are not in the allowed set.
          if (ADDITIONS.contains(operationType)) {
            if (PhpHierarchyChecksInspection.streamOfTypes(lt).anyMatch(PhpType::isArray) &&
                PhpHierarchyChecksInspection.streamOfTypes(rt).anyMatch(PhpType::isArray)) return; //arrays are allowed for addition
          }

          // Both sides must intersect the allowed set. For example, int vs string passes, while
          // array vs int fails and is reported.
          if (PhpType.intersects(ALLOWED_FOR_MATH_IN_800, lt) && PhpType.intersects(ALLOWED_FOR_MATH_IN_800, rt)) {
            return;
          }

          // Without an operation element there is no operator text for the message, so nothing is
          // reported.
          if (operation != null) {
            holder.registerProblem(mark, PhpBundle.message("types.not.supported.as.operands.for.0.1.2", operation.getText(), lt, rt));
          }
        }
      }
    };
  }

  /**
   * Caches the result per variable element, and the cache is dropped on any PSI modification. A
   * null variable yields the empty type.
   */
  public static @NotNull PhpType getTypeFromSelfAssignmentVariableWithoutCurrentExpression(@Nullable PsiElement variable) {
    //we exclude current self assignment expression from the type resolution process
    if (variable == null) return PhpType.EMPTY;
    return CachedValuesManager.getCachedValue(variable, () -> CachedValueProvider.Result.create(
      PhpTypeInfo.getTypeFromAST(variable, new PhpTypeAnalyserVisitor() {
        @Override
        public boolean addTypeFromExpression(@NotNull PhpExpression curAnchor) {
          // Refusing the variable itself as an anchor keeps the analyser from deriving the type
          // from the expression being inspected.
          if (curAnchor == variable) return false;
          return super.addTypeFromExpression(curAnchor);
        }
      }), PsiModificationTracker.MODIFICATION_COUNT
    ));
  }

  @NotNull
  public static final TokenSet ADDITIONS = TokenSet.create(PhpTokenTypes.opPLUS, PhpTokenTypes.opPLUS_ASGN);
}
