/*
 * Reports an array at a point where data flow shows it must be empty. Three kinds of use are
 * checked: foreach subjects, bases of read array accesses, and the array argument of count or
 * array_key_exists. For a plain variable it first walks predecessors with an inferred-emptiness
 * processor and falls back to a DFA processor when that gives no answer or is ambiguous. For a
 * field reached through a variable it does the same with field-specific processors. The
 * instruction that made the array empty is kept, so that in on-the-fly mode a quick fix can
 * navigate to it.
 */
package com.jetbrains.php.lang.inspections.controlFlow.dfa;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpNavigateToElementQuickFix;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArrayIsAlwaysEmptyInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        doCheckArray(foreach.getArray());
      }

      @Override
      public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
        // A write such as $a[] = 1 is not a read of an empty array, so only read accesses check
        // their base.
        if (!expression.isWriteAccess()) {
          doCheckArray(expression.getValue());
        }
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        doCheckArray(getArrayParameter(reference));
      }

      // Accepts null or non-array elements too; those produce no instruction and no problem.
      private void doCheckArray(PsiElement array) {
        PhpInstruction instruction = getAlwaysEmptyInstruction(array);
        if (instruction != null) {
          holder.problem(array, PhpBundle.message("inspection.message.array.always.empty.at.this.point"))
            .maybeFix(getFix(instruction))
            .register();
        }
      }

      private @Nullable ModCommandAction getFix(PhpInstruction instruction) {
        // The navigation fix is offered only for on-the-fly runs and only when the cause
        // instruction has an anchor; otherwise maybeFix gets null and the problem is registered
        // without a fix.
        if (isOnTheFly) {
          PsiElement elementToShow = instruction.getAnchor();
          if (elementToShow != null) {
            return new PhpNavigateToElementQuickFix(elementToShow,
                                                    PhpBundle.message("intention.family.name.navigate.to.cause"),
                                                    PhpBundle.message("hint.evaluation.makes.array.always.empty"));
          }
        }
        return null;
      }
    };
  }

  private static @Nullable PhpInstruction getAlwaysEmptyInstruction(PsiElement array) {
    if (array instanceof Variable) {
      // Superglobals are filled by the PHP runtime, outside the analysed flow, so they are never
      // reported.
      if (PhpLangUtil.isSuperGlobal(((Variable)array).getName())) return null;
      PhpAccessVariableInstruction original = PhpControlFlowUtil.getAccessInstruction((Variable)array, PhpAccessVariableInstruction.class);
      if (original != null) {
        return getAlwaysEmptyInstruction(original);
      }
    }
    else if (array instanceof FieldReference) {
      PhpExpression classReference = ((FieldReference)array).getClassReference();
      // Only fields on a variable, such as $obj->items, are handled; any other class reference
      // yields null.
      if (classReference instanceof Variable) {
        PhpAccessFieldByVariableInstruction original =
          PhpControlFlowUtil.getAccessInstruction((PhpPsiElement)array, PhpAccessFieldByVariableInstruction.class);
        if (original != null) {
          PhpFieldArrayEmptinessDfaBasedAnalyzerProcessor processor =
            new PhpFieldArrayEmptinessDfaBasedAnalyzerProcessor(((FieldReference)array).getName(), (Variable)classReference,
                                                                ((FieldReference)array));

          // The inferred processor writes its findings into these refs: the instruction that
          // emptied the field, and whether predecessors disagreed.
          Ref<PhpInstruction> instructionRef = new Ref<>(null);
          Ref<Boolean> ambiguousRef = new Ref<>(false);
          PhpControlFlowUtil.processPredecessors(original, false,
                              new PhpInferredFieldArrayEmptinessProcessor(instructionRef, ambiguousRef, original, ((FieldReference)array),
                                                                          ((Variable)classReference)));
          // If inference found nothing or the paths were ambiguous, the full DFA walk decides;
          // otherwise the inferred instruction is reported directly.
          if (ambiguousRef.get() || instructionRef.get() == null) {
            return getAlwaysEmptyFromDFAInstruction(original, processor);
          }
          else {
            return instructionRef.get();
          }
        }
      }
    }

    return null;
  }

  /**
   * Variable case with the same two steps: inference over predecessors first, then the DFA
   * processor only when inference yields no instruction or is ambiguous.
   */
  private static PhpInstruction getAlwaysEmptyInstruction(PhpAccessVariableInstruction original) {
    PhpArrayEmptinessDfaBasedAnalyzerProcessor processor =
      new PhpArrayEmptinessDfaBasedAnalyzerProcessor(original.getVariableName(), (Variable)original.getAnchor());

    PhpInstruction alwaysEmptyInstruction = getAlwaysEmptyAssignmentInstruction(original);
    if (alwaysEmptyInstruction == null) {
      return getAlwaysEmptyFromDFAInstruction(original, processor);
    }
    else {
      return alwaysEmptyInstruction;
    }
  }

  /**
   * Runs the processor over the predecessors of the access, then reports the instruction attached
   * to the final state only when that state is EMPTY. An UNKNOWN or NOT_EMPTY state, or no state
   * at all, yields null.
   */
  private static PhpInstruction getAlwaysEmptyFromDFAInstruction(PhpInstruction original,
                                                                 PhpArrayEmptinessDfaBasedAnalyzerProcessorBase processor) {
    PhpControlFlowUtil.processPredecessors(original, false, processor);
    PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpArrayEmptinessDfaBasedAnalyzerProcessorBase.PhpArrayEmptinessState> state =
      processor.getState();
    return state != null && state.getState() == PhpArrayEmptinessDfaBasedAnalyzerProcessorBase.PhpArrayEmptinessState.EMPTY
           ? state.getInstruction() : null;
  }

  /**
   * Returns the inferred instruction unless the predecessors were ambiguous. A null result in
   * either case tells the caller to fall back to the DFA walk.
   */
  private static PhpInstruction getAlwaysEmptyAssignmentInstruction(PhpAccessVariableInstruction original) {
    Ref<PhpInstruction> instructionRef = new Ref<>(null);
    Ref<Boolean> ambiguousRef = new Ref<>(false);
    PhpControlFlowUtil.processPredecessors(original, false, new PhpInferredArrayEmptinessProcessor(instructionRef, ambiguousRef, original));
    if (!ambiguousRef.get()) {
      return instructionRef.get();
    }
    else {
      return null;
    }
  }

  /**
   * Only calls that resolve to exactly one global function are checked: count takes the array as
   * argument 0, and array_key_exists takes it as argument 1, after the key. Any other function
   * returns null, which doCheckArray treats as nothing to report.
   */
  private static @Nullable PsiElement getArrayParameter(FunctionReference reference) {
    String fqn = resolveFQN(reference);
    if ("\\count".equals(fqn)) {
      return reference.getParameter(0);
    }
    else if ("\\array_key_exists".equals(fqn)) {
      return reference.getParameter(1);
    }
    return null;
  }

  private static @Nullable String resolveFQN(FunctionReference reference) {
    // Collects the distinct FQNs of all Function targets, and getOnlyItem yields null unless
    // exactly one remains. So a call resolving to two different functions is skipped, while
    // duplicate declarations of the same FQN still count as one.
    return ContainerUtil.getOnlyItem(Arrays.stream(reference.multiResolve(false))
                         .map(r -> ObjectUtils.tryCast(r.getElement(), Function.class))
                         .filter(Objects::nonNull)
                         .map(PhpNamedElement::getFQN)
                         .collect(Collectors.toSet()));
  }
}
