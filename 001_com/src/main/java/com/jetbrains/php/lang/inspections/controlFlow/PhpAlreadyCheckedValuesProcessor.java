/*
 * Checks values at return statements, call arguments, unset accesses and variable reads through
 * the shared visitor, and records the range of each element the visitor accepts. Before checking,
 * any element whose range lies inside a recorded range is skipped. Return and argument anchors are
 * checked only when the constant evaluator gives a known value. Unset accesses are checked against
 * a NOT_ISSET state. Variable reads are checked with the caller's set of names assigned at least
 * twice.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.codeSmell.PhpParameterByRefIsNotUsedAsReferenceInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysConstantEvaluator;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;
import java.util.Set;

class PhpAlreadyCheckedValuesProcessor extends PhpInstructionProcessor {
  private final Collection<TextRange> checkedRanges;
  /**
   * Names the caller has found assigned at least twice, handed unchanged to the visitor's
   * variable-access check.
   */
  private final Set<CharSequence> assignedAtLeastTwice;
  private final PhpConditionAlreadyCheckedVisitor visitor;

  PhpAlreadyCheckedValuesProcessor(PhpConditionAlreadyCheckedVisitor visitor,
                                   Collection<TextRange> checkedRanges,
                                   Set<CharSequence> assignedAtLeastTwice) {
    this.visitor = visitor;
    this.checkedRanges = checkedRanges;
    this.assignedAtLeastTwice = assignedAtLeastTwice;
  }

  @Override
  public boolean processReturnInstruction(PhpReturnInstruction instruction) {
    PsiElement anchor = instruction.getAnchor();
    // A return with no value has a null anchor, which doCheckAnchor ignores.
    doCheckAnchor(instruction, anchor);
    return super.processReturnInstruction(instruction);
  }

  @Override
  public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
    for (PsiElement parameter : instruction.getFunctionReference().getParameters()) {
      doCheckAnchor(instruction, parameter);
    }
    return super.processPhpCallInstruction(instruction);
  }

  private void doCheckAnchor(PhpInstruction instruction, PsiElement anchor) {
    // Linear scan: an anchor nested inside any recorded range, for example an argument inside an
    // already accepted call, is not checked again.
    if (anchor == null || ContainerUtil.exists(checkedRanges, r -> r.contains(anchor.getTextRange()))) return;
    PhpExpressionAlwaysConstantEvaluator.ConstantValue value =
      PhpExpressionAlwaysConstantEvaluator.ConstantValue.fromValue(anchor, true);
    // Anchors whose constant value the evaluator reports as UNKNOWN never reach the visitor.
    if (value != PhpExpressionAlwaysConstantEvaluator.ConstantValue.UNKNOWN &&
        visitor.checkCondition(instruction, anchor, false, checkedRanges)) {
      checkedRanges.add(anchor.getTextRange());
    }
  }

  @Override
  public boolean processInstruction(PhpInstruction instruction) {
    tryCheckUnsetAccess(instruction);
    return super.processInstruction(instruction);
  }

  /**
   * Applies to every access instruction whose access is an unset, whichever process method
   * received it.
   */
  private void tryCheckUnsetAccess(PhpInstruction instruction) {
    if (instruction instanceof PhpAccessInstruction &&
        ((PhpAccessInstruction)instruction).getAccess().isUnset()) {
      PsiElement argument = instruction.getAnchor();
      PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(argument, true);
      // No state is checked when no argument info can be built for the anchor.
      if (info == null) return;
      // The expected state pairs the argument's name with NOT_ISSET at this instruction; the
      // constant value is passed as UNKNOWN.
      visitor.checkAlreadyCompatibleInstruction(instruction,
                                                argument,
                                                new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(info.getArgumentName(),
                                                                                                                      PhpDfaBaseStateConditionDFAnalyzer.NOT_ISSET,
                                                                                                                      instruction),
                                                PhpExpressionAlwaysConstantEvaluator.ConstantValue.UNKNOWN);
    }
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    // Runs before the early returns below, so an unset access is checked even when the variable
    // itself is skipped.
    tryCheckUnsetAccess(instruction);
    Variable variable = ObjectUtils.tryCast(instruction.getAnchor(), Variable.class);
    // Non-Variable anchors and variables inside a recorded range stop here and return true without
    // reaching the base class.
    if (variable == null || ContainerUtil.exists(checkedRanges, range -> range.contains(variable.getTextRange()))) {
      return true;
    }
    if (PhpParameterByRefIsNotUsedAsReferenceInspection.isReturnedFromReturnByRefFunction(variable)) return true;
    // Read-write accesses, and variables the inspection marks as arguments of a dynamic function,
    // are left unchecked.
    if (instruction.getAccess().isReadWrite() ||
        PhpConditionAlreadyCheckedInspection.argumentOfDynamicFunction(variable)) {
      return true;
    }

    if (visitor.doCheckVariableAccess(instruction, variable, assignedAtLeastTwice)) {
      checkedRanges.add(variable.getTextRange());
    }
    if (instruction.getAccess().isUnset()) {
      // After its own check, an unset access returns true instead of delegating to the base class.
      return true;
    }
    return super.processAccessVariableInstruction(instruction);
  }
}
