/*
 * Flags a `reset($array)` call whose return value is unused and whose effect on the array's
 * internal pointer cannot matter, and offers to delete it. The visitor matches only global `reset`
 * calls whose first argument is a plain variable. It then runs two control-flow checks. A forward
 * walk (isLastRefAccess) tests whether the variable is read again after the call. A backward walk
 * (arrayInternalPointerChanged) tests whether every earlier path already left the pointer reset.
 * When the backward walk finds a standard sorting or reset call, that call is stored in a Ref so a
 * second quick fix can navigate to it.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessFieldByVariableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessFieldInObjectContextInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpArrayIndexResetIsUnnecessaryInspection extends PhpInspection {
  /**
   * Global functions whose call counts as already leaving the array's pointer reset when met on a
   * backward path; `reset` itself is included, so an earlier `reset($a)` makes a later one
   * redundant.
   */
  private static final Set<String> STD_ARRAY_INDEX_RESET_FUNCTIONS = Set.of("rsort", "shuffle", "sort", "uasort", "uksort", "usort",
                                                                            "krsort", "ksort", "natcasesort", "natsort", "array_multisort",
                                                                            "arsort", "asort", "array_unshift", "reset");

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // If the returned first element is consumed, the call cannot be removed whatever the
        // pointer state.
        if (PhpCodeInsightUtil.isResultUsed(reference)) return;

        ParameterList argumentsList = reference.getParameterList();
        if (argumentsList == null) return;

        // Only a plain variable as the first argument is analysed; element accesses, properties or
        // expressions return here.
        Variable value = ObjectUtils.tryCast(argumentsList.getParameter(0), Variable.class);
        if (value == null) return;
        CharSequence arrayName = value.getName();

        PhpCallInstruction instruction = PhpControlFlowUtil.getCallInstruction(reference);
        // Written only by arrayInternalPointerChanged, so it stays null when that method is not
        // reached.
        Ref<PsiElement> navigateToElement = new Ref<>(null);

        // A null call instruction means the call has no node in the control flow graph, so neither
        // walk can run.
        if (instruction == null || !PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "reset")) return;
        // Reports when the variable is never read after the call and is not a by-reference
        // parameter of the enclosing function, or else when all earlier paths already reset the
        // pointer. Because of the short-circuit, the backward walk runs only if the first test
        // fails, so the navigate fix appears only in that case.
        if (!argumentPassedByRefToParentFunction(reference, value) && isLastRefAccess(instruction, value) ||
            !arrayInternalPointerChanged(instruction, arrayName, reference, navigateToElement)) {
          PsiElement parent = reference.getParent();
          // Deletes the call's parent, the expression statement holding the call, not just the
          // reference.
          @NotNull ModCommandAction fix = new PhpDeleteElementQuickFix(parent, PhpBundle.message("remove.unnecessary.reset"));
          ModCommandAction navigateToElementQuickFix = null;

          if (navigateToElement.get() != null) {
            navigateToElementQuickFix = new PhpNavigateToElementQuickFix(navigateToElement.get(),
                                                                         PhpBundle.message(
                                                                           "inspection.php.internal.array.index.reset.is.unnecessary" +
                                                                           ".navigate.to.function"));
          }

          holder.problem(reference, PhpBundle.message("inspection.php.internal.array.index.reset.is.unnecessary"))
            .fix(fix)
            .maybeFix(navigateToElementQuickFix)
            .register();
        }
      }
    };
  }

  /**
   * Despite its name, returns false only when no backward path was ambiguous and at least one path
   * reached a pointer-resetting point; the caller negates it.
   */
  private static boolean arrayInternalPointerChanged(final PhpCallInstruction instruction, final CharSequence arrayName,
                                                     final FunctionReference reference, Ref<PsiElement> navigateToElement) {
    final Ref<Boolean> ambiguous = new Ref<>(false);
    final Ref<Boolean> arrayPointerReset = new Ref<>(false);
    PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), arrayName)) {
          final PhpAccessInstruction.Access access = instruction.getAccess();
          // A write whose assigned value is an array literal or a side-effect-free call counts as
          // a fresh array, so that branch stops there; any other write makes the state unknown and
          // halts the whole walk.
          if (access.isWrite()) {
            final PsiElement value = getAssignedValue(instruction);
            if (isArrayInZeroStateCreation(value)) {
              arrayPointerReset.set(true);
            }
            else {
              ambiguous.set(true);
              haltTraversal();
            }
            return false;
          }
          else if (access.isReadRef()) {
            FunctionReference functionReference = PhpPsiUtil.getParentOfClass(instruction.getAnchor(), FunctionReference.class);
            if (functionReference != null) {
              // The reset call's own by-reference read of its argument is skipped so the walk
              // continues past it.
              if (reference.equals(functionReference)) {
                return true;
              }

              // An earlier sort or reset on the same variable ends this branch as reset and
              // becomes the navigation target; the last such call found wins.
              if (isStdArrayResetFunction(functionReference)) {
                navigateToElement.set(functionReference);
                arrayPointerReset.set(true);
                return false;
              }
            }

            // Any other by-reference read, for example passing the array to an unknown function,
            // could move the pointer.
            ambiguous.set(true);
            haltTraversal();
            return false;
          }
          else if (access.isWriteRef()) {
            ambiguous.set(true);
            haltTraversal();
            return false;
          }
        }
        return super.processAccessVariableInstruction(instruction);
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // Reaching the function entry means some path has no known reset, e.g. a parameter array,
        // so the result is ambiguous.
        ambiguous.set(true);
        haltTraversal();
        return super.processEntryPointInstruction(instruction);
      }
    });
    // Example: `$a = []; reset($a);` reaches the literal write, giving reset true and ambiguous
    // false, so the method returns false and the caller reports.
    return ambiguous.get() || !arrayPointerReset.get();
  }

  /**
   * True when the argument shares its name with a by-reference parameter of the enclosing
   * function; the caller then does not rely on the variable having no later reads.
   */
  private static boolean argumentPassedByRefToParentFunction(FunctionReference reference, Variable argument) {
    final Function parentFunction = PhpPsiUtil.getParentOfClass(reference, Function.class);
    if (parentFunction == null || !parentFunction.hasRefParams()) {
      return false;
    }
    return ContainerUtil.exists(parentFunction.getParameters(),
                                parameter -> PhpLangUtil.equalsVariableNames(argument.getName(), parameter.getNameCS())
                                             && parameter.isPassByRef());
  }

  /**
   * Walks forward from the call; writes and unsets of the variable do not count as uses, and any
   * other access on any path makes the result false. With no later access it stays true.
   */
  private static boolean isLastRefAccess(PhpCallInstruction instruction, final Variable argument) {
    final Ref<Boolean> isLastRefAccess = new Ref<>(true);

    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), argument.getNameCS())) {
          final PhpAccessInstruction.Access access = instruction.getAccess();
          if (access.isWrite() || access.isUnset()) {
            return super.processAccessVariableInstruction(instruction);
          }
          isLastRefAccess.set(false);
          return false;
        }
        return super.processAccessVariableInstruction(instruction);
      }
    });

    return isLastRefAccess.get();
  }


  private static boolean isArrayInZeroStateCreation(PsiElement value) {
    if (value instanceof ArrayCreationExpression) {
      return true;
    }
    else if (value instanceof FunctionReference) {
      Collection<Function> function = ((FunctionReference)value).multiResolveStrict(Function.class);
      // The call must resolve strictly to at least one function, and PhpSideEffectDetector must
      // judge the call expression unable to have side effects.
      if (!function.isEmpty() && ContainerUtil.all(function, candidate -> !PhpSideEffectDetector.canContainSideEffect(value))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null for access kinds other than those handled here, which the caller treats as an
   * ambiguous write.
   */
  private static PsiElement getAssignedValue(PhpAccessInstruction instruction) {
    if (instruction instanceof PhpAccessVariableInstructionImpl) {
      return ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
    }
    else if ((instruction instanceof PhpAccessFieldByVariableInstructionImpl ||
              instruction instanceof PhpAccessFieldInObjectContextInstructionImpl) &&
             instruction.getAnchor().getParent() instanceof AssignmentExpression) {
      final AssignmentExpression expression = (AssignmentExpression)instruction.getAnchor().getParent();
      return expression.getValue();
    }
    return null;
  }

  /**
   * Linear scan over the set; only calls that match as global functions count, so methods with
   * these names do not.
   */
  private static boolean isStdArrayResetFunction(@NotNull FunctionReference reference) {
    for (String name : STD_ARRAY_INDEX_RESET_FUNCTIONS) {
      if (PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, name)) {
        return true;
      }
    }
    return false;
  }
}
