/*
 * Reports places where a value whose type is array is converted to a string. The base
 * PhpToStringImplementationVisitor hands each element to checkImplementation. That method resolves
 * the element's type to its global form in the holder's project and registers a problem when the
 * type is array.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public final class PhpArrayToStringConversionInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpToStringImplementationVisitor() {

      @Override
      protected void checkImplementation(final @NotNull PsiElement toStringElement) {
        if (PhpType.isArray(getToStringElementType(toStringElement).global(holder.getProject()))) {
          holder.registerProblem(toStringElement, PhpBundle.message("inspection.message.array.to.string.conversion"));
        }
      }
    };
  }
}
