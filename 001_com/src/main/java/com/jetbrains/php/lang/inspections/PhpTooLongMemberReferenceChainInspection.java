/*
 * Warns on field references and method calls whose qualifying chain reports a depth of 100,
 * putting the message on the member's name. Each of the three visit methods hands its reference
 * and that reference's class reference to one shared check.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpTooLongMemberReferenceChainInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFieldReference(final FieldReference fieldReference) {
        doCheck(fieldReference, fieldReference.getClassReference());
      }

      @Override
      public void visitPhpCallableMethod(final PhpCallableMethod reference) {
        doCheck(reference, reference.getClassReference());
      }

      @Override
      public void visitPhpMethodReference(final MethodReference reference) {
        doCheck(reference, reference.getClassReference());
      }

      private void doCheck(final PhpReference fieldReference, final PhpExpression classReference) {
        final ASTNode nameNode = fieldReference.getNameNode();
        // The test is an equality, so only a qualifier whose depth is exactly 100 is flagged; the
        // same 100 fills the message placeholder. Without a name node there is nothing to anchor
        // the problem on, so nothing is reported.
        if (nameNode != null && MemberReferenceImpl.getDepth(classReference) == 100) {
          holder.registerProblem(nameNode.getPsi(), PhpBundle.message("inspection.message.call.chain.too.long.to.analyse.break.it.into.fragments.up.to.calls", 100));
        }
      }
    };
  }
}
