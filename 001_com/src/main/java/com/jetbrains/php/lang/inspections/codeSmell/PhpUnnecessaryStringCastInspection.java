/*
 * Runs the inherited unnecessary-cast check on elements found by PhpToStringImplementationVisitor.
 * Each element reaches checkImplementation, which forwards it with the holder to doCheck, and the
 * two overrides supply the string cast token and the strval name that check works with.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.inspections.probablyBug.PhpToStringImplementationVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.NotNull;

public final class PhpUnnecessaryStringCastInspection extends PhpUnnecessaryCastInspectionBase {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpToStringImplementationVisitor() {
      @Override
      protected void checkImplementation(@NotNull PsiElement toStringElement) {
        // The qualified this reaches the enclosing inspection's doCheck from inside the anonymous
        // visitor.
        PhpUnnecessaryStringCastInspection.this.doCheck(holder, toStringElement);
      }
    };
  }

  @Override
  protected IElementType getOperationType() {
    return PhpTokenTypes.opSTRING_CAST;
  }

  @Override
  protected String getFunctionCallName() {
    return "strval";
  }
}
