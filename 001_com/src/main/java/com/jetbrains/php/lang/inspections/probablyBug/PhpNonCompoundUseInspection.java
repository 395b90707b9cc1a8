/*
 * Flags a class import whose namespace part is the root and whose full name equals its bare name
 * made fully qualified, since such an import has no effect. Trait imports, function and constant
 * imports, and entries inside a braced group are skipped.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpNonCompoundUseInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpUse(PhpUse expression) {
        // A use element with empty text has nothing to report on.
        if (expression.getTextLength() == 0) return;
        if (expression.isTraitImport() || PhpUseImpl.isOfFunction(expression) || PhpUseImpl.isOfConst(expression)) {
          return;
        }
        if (PhpPsiUtil.isOfType(expression.getParent(), PhpElementTypes.USE_BRACES)) {
          return;
        }
        if (isNonCompoundUseName(expression)) {
          holder.registerProblem(expression, PhpBundle.message("inspection.message.use.statement.with.non.compound.name.ref.has.no.effect"));
        }
      }

      private static boolean isNonCompoundUseName(PhpUse expression) {
        // For use Foo; the namespace name is the root and the FQN \Foo equals toFQN("Foo"), so it
        // is flagged. An import with a namespace part, such as A\Foo, fails the first test.
        return "\\".equals(expression.getNamespaceName()) &&
               PhpLangUtil.equalsClassNames(expression.getFQN(), PhpLangUtil.toFQN(expression.getName()));
      }
    };
  }
}
