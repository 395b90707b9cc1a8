/*
 * Reports PHP conditions, assertions, null-safe dereferences and variable reads or assignments
 * whose outcome is already fixed by an earlier instruction in the same scope's control flow. check
 * builds one control flow per scope, prepares shared lookup data, then runs two processors over
 * the flow in order: the conditions processor first, then the values processor. Both processors
 * get this visitor along with the shared checkedRanges collection. checkCondition,
 * doCheckVariableAccess and checkAlreadyCompatibleInstruction all funnel into doCheckState, which
 * matches a data-flow state with the earlier instruction that fixed it and registers a problem.
 * That registration happens either directly in doCheckState or through handleNullSafeDeref.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpCustomExitPointRegistry;
import com.jetbrains.php.codeInsight.controlFlow.PhpMatchArmConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCaseConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpNullSafeDerefConditionInstructionImpl;
import com.jetbrains.php.codeInsight.typeInference.PhpAmbiguousCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpScopeHolderVisitor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysConstantEvaluator;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PhpConditionAlreadyCheckedVisitor extends PhpScopeHolderVisitor {

    PhpConditionAlreadyCheckedVisitor(PhpConditionAlreadyCheckedInspection inspection, ProblemsHolder holder, boolean isOnTheFly) {
      this.inspection = inspection;
      this.holder = holder;
      this.isOnTheFly = isOnTheFly;
    }
    
    /**
     * Every problem found in this visitor is registered here; isOnTheFly is only forwarded to the
     * fix builders.
     */
    final ProblemsHolder holder;
    final boolean isOnTheFly;
    final PhpConditionAlreadyCheckedInspection inspection;

    @Override
    protected void check(@NotNull PhpScopeHolder scopeHolder) {
      // A single flow is built once and reused by the repeated-assignment scan and both checking
      // passes below.
      final PhpControlFlow flow = PhpCustomExitPointRegistry.getControlFlow(scopeHolder);
      // Shared by both passes; checkCondition treats any condition whose range encloses a range in
      // this collection as already handled and skips it.
      Collection<TextRange> checkedRanges = new HashSet<>();
      // Text ranges of the conditions of every condition instruction on its true branch (getResult
      // true), with null conditions dropped.
      Set<TextRange> conditionsPresentedInControlFlowConditions =
        StreamEx.of(flow.getInstructions()).select(PhpConditionInstruction.class).filter(PhpConditionInstruction::getResult)
          .map(PhpConditionInstruction::getCondition).nonNull().map(PsiElement::getTextRange).toSet();
      // Per-element counters for switch cases, used only by the conditions processor.
      Object2IntMap<PsiElement> visitedSwitchCases = new Object2IntOpenHashMap<>();
      // Computed before either pass because the values pass needs the full set from the start.
      Set<CharSequence> assignedAtLeastTwice = collectVariableNamesAssignedAtLeastTwice(flow);
      PhpControlFlowUtil.processFlow(flow,
                                     new PhpAlreadyCheckedConditionsProcessor(this, visitedSwitchCases,
                                                                              conditionsPresentedInControlFlowConditions,
                                                                              checkedRanges));
      PhpControlFlowUtil.processFlow(flow,
                                     new PhpAlreadyCheckedValuesProcessor(this, checkedRanges, assignedAtLeastTwice));
    }

    /**
     * Collects the names of variables that are assigned a value more than once in the given control flow.
     */
    @NotNull
    private Set<CharSequence> collectVariableNamesAssignedAtLeastTwice(PhpControlFlow flow) {
      // The collector gets two sets so it can tell a first assignment of a name from a repeated
      // one; only the repeated names are returned.
      final Set<CharSequence> assignedOnce = new HashSet<>();
      final Set<CharSequence> assignedAtLeastTwice = new HashSet<>();
      PhpControlFlowUtil.processFlow(flow,
                                     new PhpRepeatedAssignmentsCollector(this, assignedOnce, assignedAtLeastTwice));
      return assignedAtLeastTwice;
    }

    final boolean doCheckVariableAccess(PhpAccessVariableInstruction instruction, @NotNull Variable variable,
                                        Set<CharSequence> variableNamesAssignedAtLeastTwice) {
      // The instruction is cast to the implementation class to read the value being assigned,
      // which is null for plain reads.
      PsiElement assignedValue = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
      if (assignedValue != null) {
        // Assignment is checked in both directions: the variable anchored against its value, then
        // the value anchored against the variable.
        if (doCheckForAssignment(instruction, variable, assignedValue, variableNamesAssignedAtLeastTwice)) {
          return true;
        }
        // This only reports when the assigned value is itself a Variable assigned at least twice,
        // because doCheckForAssignment requires its second argument to be such a Variable, e.g. $a
        // = $b where $b is reassigned elsewhere.
        if (doCheckForAssignment(instruction, assignedValue, variable, variableNamesAssignedAtLeastTwice)) {
          return true;
        }
      }

      // Only non-write uses of variables with a boolean type are checked against the strict
      // boolean state.
      if (!VariableImpl.isLocalWriteAccess(variable) && PhpType.isBooleanGlobal(variable.getProject(), variable.getType())) {
        PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> stateWithInstruction =
          new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(instruction.getVariableName(),
                                                                                PhpConditionAlreadyCheckedInspection.STRICT_BOOLEAN_STATE,
                                                                                instruction,
                                                                                PhpStateArgumentInfo.tryCreateInfo(variable, true));
        // The supplier returns the traced constant only for reads: if tracing finds a value but
        // the variable is a write access, it yields null, which makes doCheckState stop without
        // reporting.
        return doCheckState(instruction, variable, false, stateWithInstruction, (descriptor) -> {
            final PhpExpressionAlwaysConstantEvaluator.ConstantValue value =
              PhpConditionAlreadyCheckedInspection.traceBackConcreteBooleanState(variable, descriptor);
          return (value == null || !variable.isWriteAccess(true)) ? value : null;
        });
      }
      return false;
    }

    private boolean doCheckForAssignment(PhpAccessVariableInstruction instruction, @NotNull PsiElement variable,
                                         @NotNull PsiElement value, Set<CharSequence> variableNamesAssignedAtLeastTwice) {
      // A variable assigned only once in the scope is never checked here, because it has no
      // earlier value to already equal.
      if (variable instanceof Variable
          && variableNamesAssignedAtLeastTwice.contains(((Variable)variable).getName())) {
        PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> stateForAssignment;
        // The state may be null; checkAlreadyCompatibleInstruction returns false in that case.
        stateForAssignment = PhpConditionAlreadyCheckedInspection.getStateForAssignment(variable, value, instruction);

        return checkAlreadyCompatibleInstruction(instruction, variable, stateForAssignment,
                                                 PhpExpressionAlwaysConstantEvaluator.ConstantValue.TRUE);
      }
      return false;
    }

    final boolean checkAlreadyCompatibleInstruction(PhpInstruction instruction,
                                                    @NotNull PsiElement anchor,
                                                    PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> compatibleState,
                                                    PhpExpressionAlwaysConstantEvaluator.ConstantValue overriddenConstantValue) {
      // The compatibility result is not reported directly: when it maps to TRUE, the caller's
      // overriddenConstantValue is reported, and any other mapping gives null and no problem.
      return compatibleState != null && doCheckState(instruction, anchor, false, compatibleState, descriptor ->
        PhpConditionAlreadyCheckedInspection.COMPATIBILITY_TO_VALUE.apply(descriptor) == PhpExpressionAlwaysConstantEvaluator.ConstantValue.TRUE
        ? overriddenConstantValue
        : null
      );
    }

    final boolean checkCondition(PhpInstruction instruction,
                                 PsiElement condition,
                                 boolean searchFromSelf,
                                 Collection<? extends TextRange> checkedRanges) {
      // If the condition encloses a range that has already been checked, the whole condition is
      // skipped so that nested parts are not reported twice.
      if (ContainerUtil.exists(checkedRanges, r ->
        condition.getTextRange().contains(r)
      )) return false;

      // For a recognised assertion call, only its arguments are tested for side effects, so the
      // assertion call itself does not block the check.
      PsiElement elementToCheckForSideEffects = isAssertion(condition) ? ((FunctionReference)condition).getParameterList() : condition;
      if (PhpSideEffectDetector.canContainSideEffect(elementToCheckForSideEffects)) return false;

      // Non-condition instructions count as a true result; a condition instruction contributes its
      // branch result, and either this or searchFromSelf widens the state lookup.
      boolean result = !(instruction instanceof PhpConditionInstruction) ||
                           ((PhpConditionInstruction)instruction).getResult();
      for (PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState>
        state
        : PhpConditionAlreadyCheckedInspection.getState(instruction, condition, searchFromSelf || result, true)) {
        // The first state that reports ends the loop, so a condition gets at most one problem from
        // this method.
        if (doCheckState(instruction, condition, searchFromSelf, state, PhpConditionAlreadyCheckedInspection.COMPATIBILITY_TO_VALUE)) {
          return true;
        }
      }

      return false;
  }

    /**
     * A condition is an assertion only if it is a function call recognised either as a built-in
     * assertion or as a supported third-party assertion.
     */
    private static boolean isAssertion(PsiElement condition) {
      return condition instanceof FunctionReference reference &&
             (PhpControlFlowBuilder.isSupportedBuiltInAssertion(reference) ||
              PhpDfaBaseStateConditionDFAnalyzer.isSupportedThirdPartyAssertion(reference));
    }

    private boolean doCheckState(PhpInstruction instruction,
                                 PsiElement condition,
                                 boolean searchFromSelf,
                                 PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state,
                                 Function<PhpConditionAlreadyCheckedInspection.PhpStateCompatibilityDescriptor,
                                   PhpExpressionAlwaysConstantEvaluator.@Nullable ConstantValue> constantValueSupplier) {
      if (state != null) {
        // Nothing is reported for an unnamed variable or an UNKNOWN state.
        if (!StringUtil.isEmpty(state.getVariableName()) && state.getState() != PhpDfaBasedTypeState.UNKNOWN) {
          // A logical expression is checked only when the state is an ambiguous composite state;
          // for any other state it is left alone.
          if (PhpConditionAlreadyCheckedInspection.isLogicalExpr(condition) && !(state.getState() instanceof PhpAmbiguousCompositeTypeState)) {
            return false;
          }
          PhpConditionAlreadyCheckedInspection.PhpStateCompatibilityDescriptor descriptor =
            PhpConditionAlreadyCheckedInspection.getAlreadyCheckedInstruction(instruction, condition, state, searchFromSelf, null);
          // A null descriptor means no earlier instruction fixes this state.
          if (descriptor == null) return false;

          PhpInstruction alreadyCheckedInstruction = descriptor.myInstruction;
          PsiElement alreadyCoveredCondition = alreadyCheckedInstruction.getAnchor();
          if (alreadyCoveredCondition instanceof com.jetbrains.php.lang.psi.elements.Function) {
            //we found own param, actually
            alreadyCoveredCondition = PhpConditionAlreadyCheckedInspection.findParameterByName(
              ((com.jetbrains.php.lang.psi.elements.Function)alreadyCoveredCondition), state.getVariableName());
          }
          boolean prevInstructionIsCondition = alreadyCheckedInstruction instanceof PhpConditionInstruction;
          // An earlier instruction that is not a condition is treated as a true result, which the
          // messages render as 1.
          boolean result = !prevInstructionIsCondition ||
                           ((PhpConditionInstruction)alreadyCheckedInstruction).getResult();
          // If the parameter lookup above finds nothing, the method falls through to false and
          // nothing is reported.
          if (alreadyCoveredCondition != null) {
            // A null value from the supplier means the state is not constant here, so nothing is
            // reported.
            PhpExpressionAlwaysConstantEvaluator.ConstantValue value = constantValueSupplier.apply(descriptor);
            if (value == null) return false;
            // A null-safe dereference is always treated as handled here, whether or not
            // handleNullSafeDeref registers a problem.
            if (instruction instanceof PhpNullSafeDerefConditionInstructionImpl) {
              handleNullSafeDeref(instruction.getAnchor(), alreadyCoveredCondition.getText(), value, prevInstructionIsCondition, result);
              return true;
            }
            // A switch case or match arm that is always true returns true without a report when a
            // default case exists, or when it is the last arm of a match.
            if (instruction instanceof PhpCaseConditionInstruction &&
                value == PhpExpressionAlwaysConstantEvaluator.ConstantValue.TRUE) {
              PsiElement anchor = instruction.getAnchor();
              if (PhpConditionAlreadyCheckedInspection.isDefaultCaseExists(anchor)) return true;
              if (instruction instanceof PhpMatchArmConditionInstruction &&
                  PhpConditionAlreadyCheckedInspection.isLastConditionInMatch(anchor)) return true;
            }
            // These two checks also return true without registering anything, so the condition
            // counts as handled and later states are not tried.
            if (PhpConditionAlreadyCheckedInspection.isLogicalExpressionSemanticMayChangeAfterRemoval(condition, value)) {
              return true;
            }
            if (value == PhpExpressionAlwaysConstantEvaluator.ConstantValue.TRUE &&
                PhpConditionAlreadyCheckedInspection.isLogicalPartOfAssertion(condition)) {
              return true;
            }
            // choice is 1 for TRUE and 0 for anything else, and is passed to the bundle messages
            // as a choice parameter.
            int choice = value == PhpExpressionAlwaysConstantEvaluator.ConstantValue.TRUE ? 1 : 0;

            // For variable access, an assignment is reported on the whole assignment expression
            // with a navigate-to-cause fix; a plain read is reported on the variable and cast to
            // Variable for its fixes.
            if (instruction instanceof PhpAccessVariableInstructionImpl) {
              if (((PhpAccessVariableInstructionImpl)instruction).getAssignedValue() != null
                  && condition.getParent() instanceof AssignmentExpression) {
                holder.problem(condition.getParent(),
                               PhpBundle.message("inspection.message.variable.already.equal.to.assigned.value"))
                  .fix(PhpConditionAlreadyCheckedInspection.createNavigateToCauseFix(alreadyCoveredCondition, value))
                  .register();
              }
              else {
                holder.registerProblem(condition, PhpBundle.message("variable.always.have.value.0", choice),
                                                   PhpConditionAlreadyCheckedInspection.getFixes((Variable)condition, value, isOnTheFly));
              }
              return true;
            }

            // The message is chosen by what the earlier anchor was and whether it was a condition.
            @Nls String message = getMessage(condition, alreadyCoveredCondition, prevInstructionIsCondition, result, choice);

            holder.registerProblem(condition, message,
                                   PhpConditionAlreadyCheckedInspection.getFixes(condition, alreadyCoveredCondition, isOnTheFly, value));

            return true;
          }
        }
      }
      return false;
    }

  /**
   * Picks one of six messages: a file-level anchor gets the plain "always" text, while other
   * anchors get a "because" text that names the earlier condition. The "because" text includes
   * that condition's result as 1 or 0 when the earlier instruction was a condition, and uses the
   * "evaluated" form otherwise. Each of the three cases has a separate assertion variant.
   */
  private static @NotNull @Nls String getMessage(PsiElement condition,
                                                 PsiElement alreadyCoveredCondition,
                                                 boolean prevInstructionIsCondition,
                                                 boolean result,
                                                 int choice) {
    if (alreadyCoveredCondition instanceof PhpFile) {
      return isAssertion(condition)
             ? PhpBundle.message("inspection.message.assertion.always.true", choice)
             : PhpBundle.message("inspection.message.always.true", choice);
    }

    if (isAssertion(condition)) {
      return prevInstructionIsCondition
             ? PhpBundle.message("inspection.message.assertion.always.true.because", choice,
                                 alreadyCoveredCondition.getText(), result ? 1 : 0)
             : PhpBundle.message("inspection.message.assertion.always.true.because.evaluated",
                                 choice, alreadyCoveredCondition.getText());
    }

    return prevInstructionIsCondition
           ? PhpBundle.message("inspection.message.always.true.because", choice,
                               alreadyCoveredCondition.getText(), result ? 1 : 0)
           : PhpBundle.message("inspection.message.always.true.because.evaluated", choice,
                               alreadyCoveredCondition.getText());
  }

  /**
   * Builds the null-safe message in the same two forms as getMessage, but only a TRUE value
   * produces a problem.
   */
  private void handleNullSafeDeref(PsiElement classReference,
                                   String alreadyCoveredCondition,
                                   PhpExpressionAlwaysConstantEvaluator.ConstantValue value,
                                   boolean prevInstructionIsCondition,
                                   boolean prevInstructionResult) {
      int choice = value == PhpExpressionAlwaysConstantEvaluator.ConstantValue.TRUE ? 1 : 0;
      if (classReference == null) return;
      final @Nls String message = prevInstructionIsCondition
                                  ? PhpBundle.message("inspection.nullsafe.deref.unnecessary.because", choice, alreadyCoveredCondition,
                                                      prevInstructionResult ? 1 : 0)
                                  : PhpBundle.message("inspection.nullsafe.deref.unnecessary.because.evaluated", choice,
                                                      alreadyCoveredCondition);
      if (value == PhpExpressionAlwaysConstantEvaluator.ConstantValue.TRUE) {
        // The first non-whitespace sibling after the anchored reference is the token that gets
        // highlighted like an unused symbol, and the quick fix deletes it.
        PsiElement opQuest = PhpPsiUtil.getNextSiblingIgnoreWhitespace(classReference, true);
        if (opQuest == null) return;
        holder.registerProblem(opQuest, message, ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                               LocalQuickFix.from(new PhpDeleteElementQuickFix(opQuest)));
      }
    }
  }
