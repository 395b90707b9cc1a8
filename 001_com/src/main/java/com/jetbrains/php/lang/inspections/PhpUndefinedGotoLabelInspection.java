/*
 * Flags goto statements whose label name resolves to no label, highlighting that name.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpUndefinedGotoLabelInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpGoto(PhpGoto gotoRef) {
        ASTNode nameNode = gotoRef.getNameNode();
        PsiElement nameElement = nameNode == null ? null : nameNode.getPsi();
        // A goto with no name node is skipped, because there is no element to highlight.
        if (nameElement == null) return;
        // Zero resolve results means no matching label was found for the name.
        if (gotoRef.multiResolve(false).length == 0) {
          holder.registerProblem(nameElement, PhpBundle.message("inspection.message.undefined.goto.label.ref"));
        }
      }
    };
  }
}
