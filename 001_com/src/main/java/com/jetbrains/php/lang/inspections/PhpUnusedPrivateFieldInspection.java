/*
 * Reports private fields that nothing references inside their own class, and offers a quick fix
 * that deletes them. The visitor looks only at named private fields in a class that is neither a
 * trait nor uses traits. It searches the class body for references, and any reference counts as a
 * use. The fix walks up from the highlighted name to the enclosing field and removes it together
 * with its doc comment.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.util.CommonProcessors;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;

import org.jetbrains.annotations.NotNull;

public final class PhpUnusedPrivateFieldInspection extends PhpInspection {
  /**
   * One stateless fix instance is shared by every reported problem.
   */
  private static final PhpRemoveFieldQuickFix FIX = new PhpRemoveFieldQuickFix();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpField(final Field field) {
        PsiElement namePsiElement = field.getNameIdentifier();

        // Without a name identifier there is nothing to highlight, so the field is skipped.
        if (namePsiElement == null) return;

        if (field.getModifier().isPrivate()) {
          PhpClass containingClass = field.getContainingClass();
          // The reference search is limited to this class's own text, which cannot see code
          // brought in through traits, so fields of traits and of trait-using classes are never
          // reported.
          if (containingClass == null || containingClass.isTrait() || containingClass.hasTraitUses()) return;

          if (!isFieldUsed(field)) {
            holder.registerProblem(namePsiElement, PhpBundle.message("inspection.message.unused.private.property.ref"),
                                   ProblemHighlightType.LIKE_UNUSED_SYMBOL, FIX);
          }
        }
      }
    };
  }

  private static boolean isFieldUsed(@NotNull Field field) {
    // The processor accepts every reference, so the first mention anywhere in the class stops the
    // search and marks the field used.
    return isFieldUsed(field, new CommonProcessors.FindProcessor<PsiReference>() {
      @Override
      protected boolean accept(PsiReference reference) {
        return true;
      }
    });
  }

  /**
   * Callers can pass a finder that decides which references count. The result is true without
   * searching when the class is missing or involves traits.
   */
  public static boolean isFieldUsed(@NotNull Field field, CommonProcessors.FindProcessor<PsiReference> finder) {
    PhpClass containingClass = field.getContainingClass();
    if (containingClass != null && !containingClass.isTrait() && !containingClass.hasTraitUses()) {
      // The scope is only the containing class's own PSI, so references from other files are not
      // considered.
      return PhpPsiUtil.hasReferencesInSearchScope(new LocalSearchScope(containingClass), field, finder);
    }
    // usages can't be limited to a single class here, so treat the field as used
    return true;
  }

  private static class PhpRemoveFieldQuickFix extends PsiUpdateModCommandQuickFix {
    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.remove.unused.property");
    }

    @Override
    protected void applyFix(@NotNull final Project project, @NotNull final PsiElement element, @NotNull ModPsiUpdater updater) {
      // The fix receives the highlighted name identifier, so it climbs to the enclosing Field and
      // does nothing if there is none.
      Field field = PhpPsiUtil.getParentOfClass(element, false, Field.class);
      if (field == null) return;

      PhpMoveClassMemberBase.removeFieldWithPhpDoc(field);
    }
  }
}
