/*
 * Reports the static keyword used as a class reference inside a final class and offers to replace
 * it with that class's own name. Since a final class cannot be extended, static there can only
 * mean that class. The class name is captured when the problem is registered and stored in a quick
 * fix created for that problem, which swaps the reference for a newly built one.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpUnnecessaryStaticReferenceInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        // Class references that the annotator helper does not recognise as the static keyword are
        // ignored.
        if (!PhpAnnotatorVisitor.isStaticKeywordClassReference(classReference)) {
          return;
        }
        // The nearest enclosing class decides; references outside any class or in a non-final
        // class are skipped.
        PhpClass containingClass = PhpPsiUtil.getParentOfClass(classReference, PhpClass.class);
        if (containingClass == null || !containingClass.isFinal()) {
          return;
        }
        holder.registerProblem(
          classReference,
          PhpBundle.message("inspection.message.redundant.static.in.final.class"),
          new LocalQuickFix[]{new PhpReplaceWithCurrentClassNameQuickFix(containingClass.getName())}
        );
      }
    };
  }

  private static class PhpReplaceWithCurrentClassNameQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * Name taken from the containing class at reporting time, used both in the fix's label and as
     * the replacement text.
     */
    private final @NotNull String myClassName;

    private PhpReplaceWithCurrentClassNameQuickFix(@NotNull String className) {
      myClassName = className;
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      // The family name embeds the class name, so fixes for different classes show different
      // labels.
      return PhpBundle.message("intention.family.name.replace.with", myClassName);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // element is the reported class reference, replaced by a reference created from the stored
      // name.
      element.replace(PhpPsiElementFactory.createClassReference(project, myClassName));
    }
  }
}
