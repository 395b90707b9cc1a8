/*
 * Suggests the NoReturn attribute for named functions and methods whose control flow reaches a
 * halting instruction but never a normal exit point. Each function's flow is walked from its entry
 * point. An anonymous processor sets two flags: one when an exit point is reached, one when a
 * script interrupt or a recognised custom exit call is met. Functions that already carry the
 * attribute or are declared as never are skipped. Methods go through the same function logic.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpExitPointNoReturnProvider;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInterruptScriptInstruction;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNoReturnAttributeCanBeAddedInspection extends PhpInspection {

  /**
   * One shared fix instance adds the attribute with this fully qualified name and is reused for
   * every reported function.
   */
  static final LocalQuickFix FIX = new PhpAddAttributeQuickFixBase("\\JetBrains\\PhpStorm\\NoReturn");

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpFunction(Function function) {
        PsiElement nameIdentifier = function.getNameIdentifier();
        // Without a name identifier there is nothing to anchor the warning to, so the function is
        // skipped.
        if (nameIdentifier == null) {
          return;
        }

        boolean hasNoReturnAttribute =
          function.getAttributes().stream().anyMatch(c -> PhpLangUtil.equalsClassNames(c.getFQN(), "\\JetBrains\\PhpStorm\\NoReturn"));
        // There is nothing to suggest when the attribute is already present or the declared type
        // is already never.
        if (hasNoReturnAttribute || function.getDeclaredType().equals(PhpType.NEVER)) {
          return;
        }

        // Ref wrappers let the anonymous processor below set these flags from inside the walk.
        Ref<Boolean> exitPointReached = new Ref<>(false);
        Ref<Boolean> haltInstructionEncountered = new Ref<>(false);
        PhpControlFlowUtil.processSuccessors(function.getControlFlow().getEntryPoint(), false, new PhpInstructionProcessor() {
          @Override
          public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
            // A call recognised as a custom exit point counts as a halt, and returning false keeps
            // the walk from following on past this instruction.
            if (PhpExitPointNoReturnProvider.isCustomExitPoint(instruction.getFunctionReference())) {
              haltInstructionEncountered.set(true);
              return false;
            }

            return super.processPhpCallInstruction(instruction);
          }

          @Override
          public boolean processInterruptScriptInstruction(PhpInterruptScriptInstruction instruction) {
            haltInstructionEncountered.set(true);
            return false;
          }

          @Override
          public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
            // Reaching the exit point means some path returns normally.
            exitPointReached.set(true);
            return false;
          }
        });
        // Both flags decide the result. An empty body reaches the exit point and is not reported.
        // A body with a halt on one path and a reachable exit on another is not reported either.
        // Only halts with no exit point leads to a warning.
        if (!exitPointReached.get() && haltInstructionEncountered.get()) {
          holder.registerProblem(nameIdentifier, PhpBundle.message("inspection.message.exitpoint.attribute.can.be.added"), FIX);
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        // Methods get exactly the function check, including the name and attribute guards.
        visitPhpFunction(method);
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // PHP 8.0 is returned as the lowest language level for this inspection, the level where
    // attribute syntax exists.
    return PhpLanguageLevel.PHP800;
  }
}
