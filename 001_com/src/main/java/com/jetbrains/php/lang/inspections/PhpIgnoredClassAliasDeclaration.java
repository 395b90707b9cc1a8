/*
 * Reports function and method calls that declare a class alias when that alias cannot be found as
 * an alias in the project index. Both call kinds go through the same analyze path: extract the
 * alias name, look it up by fully qualified name, and register a problem on the call when none of
 * the matches is a PhpClassAlias.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.classAlias.PhpClassAliasUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpIgnoredClassAliasDeclaration extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        analyze(reference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        analyze(reference);
      }

      private void analyze(FunctionReference reference) {
        // A null name means the call was not recognised as an alias declaration, so it is skipped.
        String fqn = getAliasFqn(reference);
        if (fqn != null) {
          Collection<PhpClass> classes = PhpIndex.getInstance(reference.getProject()).getAnyByFQN(fqn);
          // Classes or other non-alias matches under the same name do not count. Only a
          // PhpClassAlias entry stops the report.
          if (StreamEx.of(classes).select(PhpClassAlias.class).findAny().isEmpty()) {
            // couldn't resolve it to alias
            holder.registerProblem(reference, PhpBundle.message("inspection.ignored.class.alias.declaration"));
          }
        }
      }

      private static String getAliasFqn(FunctionReference reference) {
        PhpClassAliasUtil.ExtractResult result = PhpClassAliasUtil.extractClassAlias(reference);
        // Maps an unrecognised call to null rather than failing.
        return result != null ? result.getAliasFqn() : null;
      }
    };
  }
}
