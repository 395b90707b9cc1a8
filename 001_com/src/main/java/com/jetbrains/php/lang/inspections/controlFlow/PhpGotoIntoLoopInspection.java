/*
 * Reports goto labels that sit inside an enclosing statement matched by
 * PhpCodeInsightUtil.LOOP_STATEMENTS which the goto itself is not inside. For each goto, the
 * visitor collects the loops that enclose it, resolves the goto to its labels, and flags each
 * label whose nearest enclosing loop is missing from that set. Both lookups go through
 * getParentLoop, so the goto side and the label side use the same notion of "loop".
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpGotoIntoLoopInspection extends PhpInspection {
  /**
   * Bounds how many enclosing loops getAllParentLoops gathers: it stops once the set holds five,
   * so it keeps only the innermost five.
   */
  private static final int MAX_LOOPS = 5;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpGoto(PhpGoto _gotoStatement) {
        ASTNode name = _gotoStatement.getNameNode();
        PsiElement nameNode = name == null ? null : name.getPsi();

        // A goto whose name node is missing has nothing to check and is skipped.
        if (nameNode == null) {
          return;
        }

        Set<PsiElement> gotoLoop = getAllParentLoops(_gotoStatement);

        // A goto may resolve to several labels, and each is checked on its own; results that are
        // not PhpGotoLabel are ignored.
        for (ResolveResult target : _gotoStatement.multiResolve(false)) {
          PsiElement labelElement = target.getElement();
          if (labelElement instanceof PhpGotoLabel) {
            PsiElement labelLoop = getParentLoop(labelElement);
            // Example: a goto inside for A whose label is also directly in A passes, because A is
            // in the set. A label inside a while B nested in A is reported, because B is not in
            // the set. A label outside any loop gives null and is never reported.
            if (labelLoop != null && !gotoLoop.contains(labelLoop)) {
              // The problem is attached to the label, not to the goto.
              holder.registerProblem(labelElement, PhpBundle.message("inspection.message.goto.labels.inside.loops.or.switch.statements.are.not.allowed"));
            }
          }
        }
      }

      private static @NotNull Set<PsiElement> getAllParentLoops(@Nullable PsiElement element) {
        Set<PsiElement> loops = new HashSet<>();
        // Each step climbs from the loop just found to the next loop enclosing it.
        for (PsiElement loop = getParentLoop(element); loop != null && loops.size() < MAX_LOOPS; loop = getParentLoop(loop)) {
          loops.add(loop);
        }
        return loops;
      }

      private static @Nullable PsiElement getParentLoop(@Nullable PsiElement element) {
        return PhpPsiUtil.getParentByCondition(element, PhpCodeInsightUtil.LOOP_STATEMENTS, PhpScopeHolder.INSTANCE_OF);
      }
    };
  }
}
