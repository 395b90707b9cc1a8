/*
 * Warns on each variable that VariableImpl.isVariableVariable accepts, but reports a nested chain
 * only once, at its outermost variable.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpVariableVariableInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        if (VariableImpl.isVariableVariable(variable)) {
          PsiElement parent = variable.getParent();
          // An inner variable whose parent is itself a variable variable is skipped, so only the
          // outermost one in the chain is reported.
          if (!(parent instanceof Variable) || !VariableImpl.isVariableVariable((Variable)parent)) {
            holder.registerProblem(variable, PhpBundle.message("inspection.variable.variable"));
          }
        }
      }
    };
  }
}
