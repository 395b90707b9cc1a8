package com.jetbrains.php.lang.inspections.controlFlow.dfa;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Variable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks whether the array held in a variable is empty, from the conditions checked on it ($a, empty($a),
 * count($a) > 0 …); a write to the variable, taking it by reference or handing it to a call that may take it by
 * reference makes its emptiness unknown.
 */
public class PhpArrayEmptinessDfaBasedAnalyzerProcessor
  extends PhpArrayEmptinessDfaBasedAnalyzerProcessorBase<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessDfaBasedAnalyzerProcessorBase.PhpArrayEmptinessState>> {

  public PhpArrayEmptinessDfaBasedAnalyzerProcessor(@Nullable CharSequence name, @Nullable Variable anchor) {
    super(name, anchor);
  }

  @Override
  public @NotNull PhpConditionDFAnalyzer<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpArrayEmptinessDfaBasedAnalyzerProcessorBase.PhpArrayEmptinessState>>
  createAnalyzer() {
    return new PhpArrayEmptinessConditionDfaAnalyzer(myVariableName);
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    // A modifying access to the tracked variable sets UNKNOWN at that instruction and returns
    // false without consulting the base.
    if (sameVariableName(instruction.getVariableName()) &&
        PhpInferredArrayEmptinessProcessor.isModifyingAccess(instruction.getAnchor(), instruction.getAccess())) {
      setState(new PhpVariableDfaStateWithInstruction<>(myVariableName, getUnknown(), instruction));
      return false;
    }
    return super.processAccessVariableInstruction(instruction);
  }

  @Override
  public boolean sameElement(@Nullable PsiElement element) {
    // Only a Variable whose name equals the tracked one, by equalsVariableNames, matches.
    return element instanceof Variable variable && PhpLangUtil.equalsVariableNames(variable.getName(), myVariableName);
  }
}
