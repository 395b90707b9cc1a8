/*
 * Flags parameter and return type declarations whose declared type includes both array and
 * Traversable, and offers a fix that replaces that pair with iterable. Both visitor callbacks
 * share one check. The fix edits the PhpType of the same declaration it was reported on and writes
 * the result back with update.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.annotator.PhpReplaceWithElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpArrayTraversableCanBeReplacedWithIterableInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpReturnType(PhpReturnType returnType) {
        checkIfCanBeReplacedWithIterable(returnType);
      }

      @Override
      public void visitPhpParameterTypeDeclaration(PhpParameterType parameterTypeDeclaration) {
        checkIfCanBeReplacedWithIterable(parameterTypeDeclaration);
      }

      private void checkIfCanBeReplacedWithIterable(PhpTypeDeclaration typeDeclaration) {
        // Both tests run on the same declared type, so array|Traversable matches, while array
        // alone or Traversable alone does not.
        if (PhpType.intersects(PhpType.ARRAY, typeDeclaration.getDeclaredType()) &&
            PhpType.intersects(PhpType.TRAVERSABLE, typeDeclaration.getDeclaredType())) {
          holder
            .problem(typeDeclaration, PhpBundle.message("inspection.message.array.traversable.can.be.replaced.with.iterable"))
            .fix(new PhpReplaceArrayTraversableWithIterableQuickFix(typeDeclaration))
            .register();
        }
      }
    };
  }

  /**
   * Quick fix built around the flagged declaration; invoke receives the element to edit and
   * rewrites its type.
   */
  private static class PhpReplaceArrayTraversableWithIterableQuickFix extends PhpReplaceWithElementQuickFix {

    private PhpReplaceArrayTraversableWithIterableQuickFix(PhpTypeDeclaration typeDeclarationToReplace) {
      super(typeDeclarationToReplace, typeDeclarationToReplace, PhpBundle.message("intention.family.name.replace.array.traversable.with.iterable"));
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // If the element is not a type declaration, the fix has nothing to do.
      PhpTypeDeclaration typeDeclaration = ObjectUtils.tryCast(element, PhpTypeDeclaration.class);
      if (typeDeclaration == null) {
        return;
      }
      // Starts from the declared type, the same one the visitor tested.
      PhpType type = typeDeclaration.getDeclaredType();
      // Removes only the two fully qualified names and keeps every other member, so
      // array|Traversable|null ends up as iterable together with null.
      type = type.filterOut(t -> "\\array".equals(t) || "\\Traversable".equals(t));
      type.add(PhpType.ITERABLE);

      typeDeclaration.update(type);
    }
  }
}
