/*
 * Reports a foreach loop whose key or value variable has the same name as the variable being
 * iterated, as in foreach ($items as $items). The visitor runs once per foreach statement. The key
 * and the value are tested separately, so one loop can produce two problems.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpForeachArrayIsUsedAsValueInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        PhpPsiElement array = PhpWorkaroundUtil.getForeachArray(foreach);
        // Only a plain variable as the iterated expression is checked; any other expression ends
        // the check.
        if (!(array instanceof Variable)) {
          return;
        }
        String arrayName = array.getName();
        // A blank name is skipped so that it can never match a blank key or value name.
        if (StringUtil.isEmptyOrSpaces(arrayName)) {
          return;
        }

        // The key is optional in foreach, so a loop without one skips this check.
        Variable key = PhpWorkaroundUtil.getForeachKey(foreach);
        if (key != null) {
          String keyName = key.getName();
          if (PhpLangUtil.equalsVariableNames(arrayName, keyName)) {
            holder.registerProblem(key, PhpBundle.message("inspection.foreach.array.is.used.as.value.problem", keyName));
          }
        }

        // The value may be null and is read as a general reference, not only a Variable.
        PhpReference value = PhpWorkaroundUtil.getForeachValue(foreach);
        if (value != null) {
          String valueName = value.getName();
          if (PhpLangUtil.equalsVariableNames(arrayName, valueName)) {
            holder.registerProblem(value, PhpBundle.message("inspection.foreach.array.is.used.as.value.problem", valueName));
          }
        }
      }
    };
  }
}
