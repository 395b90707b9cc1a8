/*
 * Reports class references that resolve only to traits, in places other than a trait use rule, a
 * use import, or inside a larger reference. Special class names are skipped. Each reference is
 * resolved by FQN through the PhpIndex.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class PhpTraitUsageOutsideUseInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        PsiElement parent = classReference.getParent();
        // These parents are the contexts this inspection does not report, so references under them
        // are skipped.
        if (parent instanceof PhpReference || parent instanceof PhpUse || parent instanceof PhpTraitUseRule) {
          return;
        }
        if (PhpLangUtil.isClassNameSpecial(classReference.getName())) {
          return;
        }

        Collection<PhpClass> classes = PhpIndex.getInstance(holder.getProject()).getAnyByFQN(classReference.getFQN());
        // An unresolved name gives an empty collection and is not flagged. If any declaration with
        // the same FQN is not a trait, nothing is reported either.
        if (!classes.isEmpty() && ContainerUtil.and(classes, PhpClass::isTrait)) {
          holder.registerProblem(classReference, PhpBundle.message("inspection.message.trait.usage"));
        }
      }
    };
  }
}
