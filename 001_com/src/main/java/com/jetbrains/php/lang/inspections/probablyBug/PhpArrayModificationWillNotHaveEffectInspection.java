/*
 * Flags assignments that write into an element of an array returned by a function call, such as
 * foo()['k'] = 1, when the one resolved function returns an array by value. In that case the write
 * only changes a temporary copy. The visitor keeps only write accesses inside an assignment whose
 * base is a direct call, resolves the called function and reports the assignment.
 * canReturnByReference then decides whether the report carries the quick fix that makes the
 * function return by reference.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpPassByRefInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.codeStyle.PhpVariableIsUsedOnlyInClosureInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpArrayModificationWillNotHaveEffectInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
        // Reads such as $x = foo()['k'] lose nothing; only a write into the element can be lost.
        if (!expression.isWriteAccess()) {
          return;
        }

        final AssignmentExpression assignmentExpression = PhpPsiUtil.getParentOfClass(expression, AssignmentExpression.class);
        if (assignmentExpression == null) {
          return;
        }

        // Only a direct call as the array base counts, so a variable or property base is skipped
        // here.
        final FunctionReference functionReference = ObjectUtils.tryCast(expression.getValue(), FunctionReference.class);
        if (functionReference == null) {
          return;
        }

        // getOnlyItem yields null when the strict resolve gives zero or several candidates, so an
        // ambiguous call is never reported.
        final Function function = ContainerUtil.getOnlyItem(functionReference.multiResolveStrict(Function.class));
        if (function != null && !function.isReturningByReference() && PhpType.hasArray(function.getGlobalType())) {
          if (canReturnByReference(function)) {
            holder.problem(assignmentExpression, PhpBundle.message("inspection.array.modification.will.not.have.any.effect"))
              .fix(new PhpHierarchyChecksInspection.PhpAddReturnByReferenceQuickFix(function))
              .register();
          }
          else {
            holder.registerProblem(assignmentExpression, PhpBundle.message("inspection.array.modification.will.not.have.any.effect"));
          }
        }
      }
    };
  }

  /**
   * The fix is offered only under four conditions. The first return found in the body must exist,
   * and its argument must be able to be passed by reference. Every parameter must be by reference,
   * which is vacuously true when there are none. functionContainsMultipleStatements must report
   * false for the body.
   */
  private static boolean canReturnByReference(final @NotNull Function function) {
    final PhpReturn phpReturn = PsiTreeUtil.findChildOfType(function, PhpReturn.class);

    return phpReturn != null &&
           ContainerUtil.all(function.getParameters(), (Parameter parameter) -> parameter.isPassByRef()) &&
           !PhpVariableIsUsedOnlyInClosureInspection.functionContainsMultipleStatements(function) &&
           PhpPassByRefInspection.canBePassByReference(phpReturn.getArgument());
  }
}
