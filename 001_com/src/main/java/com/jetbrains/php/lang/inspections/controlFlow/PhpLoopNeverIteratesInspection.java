/*
 * Reports loops whose body can never lead back to the loop's own start, so the loop runs at most
 * once. For each loop host instruction in a scope holder's control flow, a successor walk from
 * that instruction looks for the same instruction again; if it is never reached, the loop's first
 * child is reported. Foreach loops are spared when their key or value variable is read after the
 * loop before any write to it, which hasFollowingAccess decides with a second successor walk from
 * that variable's own access instruction.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpLoopHostInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpScopeHolderVisitor;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpLoopNeverIteratesInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpScopeHolderVisitor() {
      @Override
      protected void check(@NotNull PhpScopeHolder e) {
        PhpControlFlowUtil.processLoopInstructions(e.getControlFlow(), (loopInstruction) -> {
          final PhpLoopHostInstructionImpl originalHostInstruction = (PhpLoopHostInstructionImpl)loopInstruction;
          final PsiElement anchor = originalHostInstruction.getAnchor();

          // Starts as true, meaning "never returns to the loop"; the walk clears it as soon as it
          // reaches the starting host instruction again.
          final var res = new Ref<>(true);
          PhpControlFlowUtil.processSuccessors(originalHostInstruction, false, new PhpInstructionProcessor() {
            @Override
            public boolean processHostInstruction(final PhpHostInstruction instruction) {
              // The check is by identity, so only this loop's own host instruction counts;
              // returning false stops processing once the loop is known to iterate.
              if (instruction == originalHostInstruction) {
                res.set(false);
                return false;
              }
              return super.processHostInstruction(instruction);
            }
          });

          // skip foreach loops whose key or value is read afterwards
          // before being overwritten
          if (res.get() &&
              (!(anchor instanceof ForeachStatement) ||
               (!hasFollowingAccess(((ForeachStatement)anchor).getKey()) &&
                !hasFollowingAccess(((ForeachStatement)anchor).getValue())))) {

            // The problem is placed on the loop's first child element, and that element's text is
            // inserted into the message.
            PsiElement child = anchor.getFirstChild();
            holder.registerProblem(
              child,
              PhpBundle.message("inspection.php.loop.never.iterates", child.getText())
            );
          }
          // Returning true lets processLoopInstructions go on to the next loop in the same scope.
          return true;
        });
      }
    };
  }

  /**
   * Returns true when, after the variable's own access, the first later access to the same name is
   * a read; a write or write-by-reference first means the value is overwritten, and false is
   * returned.
   */
  private static boolean hasFollowingAccess(@Nullable Variable variable) {
    // A missing variable, such as the absent key of a foreach, has nothing to read afterwards.
    if (variable == null) return false;

    final PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(
      variable, PhpAccessVariableInstruction.class
    );
    // With no access instruction to start from, the variable is taken as read, so the loop is not
    // reported.
    if (instruction == null) return true;

    final var res = new Ref<>(false);
    final String variableName = variable.getName();
    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction instruction) {
        // Only the first access with a matching name matters: the processor returns false on it
        // whether it reads or writes.
        if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
          PhpAccessInstruction.Access access = instruction.getAccess();
          if (!access.isWrite() && !access.isWriteRef()) {
            res.set(true);
          }
          return false;
        }
        return true;
      }
    });
    return res.get();
  }
}
