/*
 * Reports a nested foreach that reuses the key or value variable name of the nearest enclosing
 * foreach. For example, foreach ($a as $k => $v) { foreach ($b as $k => $x) {} } flags the inner
 * $k. The search for the outer loop stops at a scope holder. So a loop inside a function or
 * closure declared within another loop is not compared with that loop.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpForeachNestedOuterKeyValueVariablesConflictInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        // get the nearest outer foreach
        ForeachStatement outerForeach = PsiTreeUtil.getParentOfType(foreach, ForeachStatement.class, true, PhpScopeHolder.class);
        if (outerForeach == null) return; // we need an outer foreach

        // Values are compared only with values and keys only with keys. An inner value named like
        // the outer key is not reported.
        PhpReference foreachValue = PhpWorkaroundUtil.getForeachValue(foreach);
        PhpReference outerForeachValue = PhpWorkaroundUtil.getForeachValue(outerForeach);
        if (foreachValue != null) {
          String foreachValueName = foreachValue.getName();
          if (outerForeachValue != null && PhpLangUtil.equalsVariableNames(foreachValueName, outerForeachValue.getName())) {
              // Value conflicts use the problem2 message and key conflicts use problem1.
              holder.registerProblem(foreachValue, PhpBundle.message("inspection.nested.vs.outer.foreach.variables.conflict.problem2", foreachValueName));
          }
        }

        Variable foreachKey = PhpWorkaroundUtil.getForeachKey(foreach);
        Variable outerForeachKey = PhpWorkaroundUtil.getForeachKey(outerForeach);
        // The key check does not depend on the value check, so both can be reported for one inner
        // loop.
        if (foreachKey != null) {
          String foreachKeyName = foreachKey.getName();
          if (outerForeachKey != null && PhpLangUtil.equalsVariableNames(foreachKeyName, outerForeachKey.getName())) {
            holder.registerProblem(foreachKey, PhpBundle.message("inspection.nested.vs.outer.foreach.variables.conflict.problem1", foreachKeyName));
          }
        }
      }
    };
  }
}
