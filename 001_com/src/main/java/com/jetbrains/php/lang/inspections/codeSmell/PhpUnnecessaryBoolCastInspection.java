/*
 * Flags a `(bool)` cast or a global `boolval(...)` call among the elements PhpBooleanUsageVisitor
 * passes to doCheck, reusing the base class's detection, warning and unwrap fix.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.NotNull;

public final class PhpUnnecessaryBoolCastInspection extends PhpUnnecessaryCastInspectionBase {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpBooleanUsageVisitor() {
      @Override
      protected void doCheck(@NotNull PsiElement element) {
        // The qualifier is required, because inside the visitor the name doCheck resolves only to
        // the visitor's own one-argument method.
        PhpUnnecessaryBoolCastInspection.this.doCheck(holder, element);
      }
    };
  }

  @Override
  protected IElementType getOperationType() {
    return PhpTokenTypes.opBOOLEAN_CAST;
  }

  @Override
  protected String getFunctionCallName() {
    return "boolval";
  }
}
