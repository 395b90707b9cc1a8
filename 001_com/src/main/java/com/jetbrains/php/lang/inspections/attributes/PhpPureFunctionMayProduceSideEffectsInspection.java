/*
 * Flags Pure attributes on functions and methods whose computed purity differs from the kind the
 * attributes declare. The declared kind is global if any attribute uses global scope, and local
 * otherwise. The actual kind comes from the trivially-pure index. A mismatch is reported on each
 * attribute's class reference, with a fix that removes that attribute. No report is made when the
 * body contains a call that resolves to no target.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTriviallyPureFunctionsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTriviallyPureFunctionsIndex.PurityType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPureFunctionMayProduceSideEffectsInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        Collection<@NotNull PhpAttribute> pureAttributes = function.getAttributes("\\JetBrains\\PhpStorm\\Pure");
        // Functions without the attribute are outside this check.
        if (pureAttributes.isEmpty()) {
          return;
        }

        PurityType targetPurityType =
          ContainerUtil.exists(pureAttributes, PhpSideEffectDetector::isUsingGlobalScope) ? PurityType.PURE_GLOBAL : PurityType.PURE_LOCAL;
        // Two fresh Refs receive side outputs that are never read here, so only the returned kind
        // is compared.
        PurityType purityType = PhpTriviallyPureFunctionsIndex.getPurityType(function, new Ref<>(false), new Ref<>(false), true);
        // Any result other than the target leads to a report, whether it is NOT_PURE or the other
        // pure kind. For example, Pure(true) on a function computed as PURE_LOCAL is flagged.
        if (purityType == targetPurityType || hasUnresolvedCall(function)) {
          return;
        }

        registerErrorsOnAttributes(function, pureAttributes);
      }

      private void registerErrorsOnAttributes(Function function, Collection<@NotNull PhpAttribute> pureAttributes) {
        // The message wording depends on whether the element is a method or a plain function.
        @Nls String template = function instanceof Method
                               ? PhpBundle.message("inspection.message.method.may.produce.side.effects")
                               : PhpBundle.message("inspection.message.function.may.produce.side.effects");

        for (PhpAttribute attribute : pureAttributes) {
          ClassReference reference = attribute.getClassReference();
          // Attributes with no class reference have nowhere to anchor the warning and are skipped.
          // Every other attribute gets its own problem and its own removal fix.
          if (reference != null) {
            holder.problem(reference, template).fix(new PhpRemoveAttributeQuickFix(attribute)).register();
          }
        }
      }

      private boolean hasUnresolvedCall(Function function) {
        Ref<Boolean> hasUnresolvedCall = new Ref<>(false);
        PhpControlFlowUtil.processSuccessors(function.getControlFlow().getEntryPoint(), false, new PhpInstructionProcessor() {
          @Override
          public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
            // A call with zero resolve targets sets the flag, and returning false keeps the walk
            // from going on past it.
            if (instruction.getFunctionReference().multiResolve(false).length == 0) {
              hasUnresolvedCall.set(true);
              return false;
            }

            return super.processPhpCallInstruction(instruction);
          }
        });
        // The result is true once any unresolved call was met along the paths the walk covered.
        return hasUnresolvedCall.get();
      }

      @Override
      public void visitPhpMethod(Method method) {
        visitPhpFunction(method);
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }
}
