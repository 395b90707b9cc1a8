/*
 * Flags every point where a function or method declared with return type never could hand control
 * back to its caller. Starting from the function's entry, a control-flow walk stops at each return
 * statement, yield or exit point, recording the return or yield statement or, for an exit point,
 * the closing brace; paths ending in a throw, a script interrupt or a catch condition with a false
 * result are dropped without a report. Each recorded element gets one problem, and the check runs
 * only from PHP 8.1 on.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpCustomExitPointRegistry;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInterruptScriptInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpReturnInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpThrowInterruptionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpYieldInstructionImpl;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInconsistentReturnPointsInspection;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNeverTypedFunctionReturnViolationInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        PhpType type = function.getDeclaredType();
        // Only a declared type equal to PhpType.NEVER triggers the check; any other declared type
        // is skipped.
        if (type.equals(PhpType.NEVER)) {
          for (var element : collectReturnElementsToHighlight(function)) {
            holder.registerProblem(
              element,
              PhpBundle.message("inspection.message.never.returning.function.must.not.return")
            );
          }
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        // Methods of type PhpDocMethod are skipped; every other method is checked through the same
        // function path.
        if (method instanceof PhpDocMethod) return;
        visitPhpFunction(method);
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP810;
  }

  private static @NotNull Collection<PsiElement> collectReturnElementsToHighlight(Function function) {
    // A set, so a statement reached along several paths is reported only once.
    final var returnElementsToHighlight = new HashSet<@NotNull PsiElement>();

    PhpControlFlowUtil.processSuccessors(PhpCustomExitPointRegistry.getControlFlow(function).getEntryPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        final PsiElement anchor = instruction.getAnchor();
        // An instruction whose anchor sits directly inside a return, for example the expression in
        // return $x;, records that return statement and ends the path there.
        if (anchor != null && anchor.getParent() instanceof PhpReturn) {
          returnElementsToHighlight.add(anchor.getParent());
          return false;
        }
        // A throw leaves the function without returning, so the path ends with nothing recorded.
        if (instruction instanceof PhpThrowInterruptionInstruction) return false;
        return super.processInstruction(instruction);
      }

      @Override
      public boolean processCatchConditionInstruction(PhpCatchConditionInstruction instruction) {
        // The path continues only when the catch condition's result is true.
        return instruction.getResult();
      }

      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        returnElementsToHighlight.add(((PhpReturnInstructionImpl)instruction).getReturnStatement());
        return false;
      }

      @Override
      public boolean processYieldInstruction(PhpYieldInstruction instruction) {
        returnElementsToHighlight.add(((PhpYieldInstructionImpl)instruction).getStatement());
        return false;
      }

      @Override
      public boolean processInterruptScriptInstruction(PhpInterruptScriptInstruction instruction) {
        // A script interrupt ends execution, so it is not a return and nothing is recorded.
        return false;
      }

      @Override
      public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
        // Reaching the exit point means control falls off the end of the body, so the closing
        // brace is recorded when getClosingBrace finds one.
        ContainerUtil.addIfNotNull(
          returnElementsToHighlight, PhpInconsistentReturnPointsInspection.getClosingBrace(function)
        );
        return false;
      }
    });

    return returnElementsToHighlight;
  }
}
