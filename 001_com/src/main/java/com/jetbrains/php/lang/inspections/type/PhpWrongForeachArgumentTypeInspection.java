/*
 * Inspection that reports foreach statements whose iterated expression has a type made up only of
 * string, float, int or boolean. It reads the expression's global type and tests whether it is a
 * subtype of that scalar set. Interactive runs name the resolved type in the message; batch runs
 * use a fixed text.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpWrongForeachArgumentTypeInspection extends PhpInspection {

  /**
   * Union of the scalar types that foreach cannot iterate; built once in the static block and
   * shared by every visitor.
   */
  private static final PhpType UNSUPPORTED_TYPE_SET = new PhpType();
  static {
    UNSUPPORTED_TYPE_SET.add(PhpType.STRING);
    UNSUPPORTED_TYPE_SET.add(PhpType.FLOAT);
    UNSUPPORTED_TYPE_SET.add(PhpType.INT);
    UNSUPPORTED_TYPE_SET.add(PhpType.BOOLEAN);
  }


  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        PsiElement argument = foreach.getArgument();
        // Arguments that are not typed elements are skipped, since no type can be read from them.
        if (argument instanceof PhpTypedElement) {
          argument.getProject();
          PhpType argumentType = ((PhpTypedElement)argument).getGlobalType();
          // A mixed type such as string|array is not a subtype of this set, so it is not reported;
          // plain string or int|bool is.
          if (PhpType.isSubType(argumentType, UNSUPPORTED_TYPE_SET)) {
            String errorMessage;
            // Only on-the-fly runs put the resolved type into the message; batch runs get the same
            // text for every hit.
            if (isOnTheFly) {
              errorMessage = PhpBundle.message("inspection.wrong.foreach.argument.type.problem", argumentType.toStringResolved());
            }
            else {
              errorMessage = getErrorBatch();
            }
            holder.registerProblem(argument, errorMessage);
          }
        }
      }
    };
  }

  private static @InspectionMessage String getErrorBatch() {
    return PhpBundle.message("inspection.wrong.foreach.argument.type.problem.batch");
  }
}
