/*
 * Represents a control-flow instruction that records a read or write of a named PHP variable at a
 * PSI anchor, and can also keep the PSI element assigned to it. process hands the instance to the
 * processor's variable-access callback and returns the boolean the processor gives back. toString
 * builds a debug line from the base text, the access kind and the name.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpAccessVariableInstruction
 */
public class PhpAccessVariableInstructionImpl extends PhpAccessInstructionImpl implements PhpAccessVariableInstruction {
  @NotNull
  final CharSequence myVariableName;

  @Nullable
  private final PsiElement myAssignedValue;

  public PhpAccessVariableInstructionImpl(@NotNull PhpPsiElement anchor, @NotNull CharSequence variableName, @NotNull PhpAccessInstruction.Access access) {
    // Delegates with a null assigned value, so getAssignedValue and assignedValueContainsVariable
    // see nothing to inspect.
    this(anchor, variableName, access, null);
  }

  public PhpAccessVariableInstructionImpl(@NotNull PhpPsiElement anchor,
                                          @NotNull CharSequence variableName,
                                          @NotNull PhpAccessInstruction.Access access,
                                          @Nullable PsiElement assignedValue) {
    super(anchor, access);
    // normalize "$this" to a single shared string instance
    myVariableName = StringUtil.equals("this", variableName) ? "this" : variableName;
    myAssignedValue = assignedValue;
  }

  @NotNull
  @Override
  public CharSequence getVariableName() {
    return myVariableName;
  }

  @Override
  public String toString() {
    return super.toString() + "    " + getAccess().toString() + " $" + myVariableName;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processAccessVariableInstruction(this);
  }

  @Nullable
  public PsiElement getAssignedValue() {
    return myAssignedValue;
  }

  public boolean assignedValueContainsVariable(@NotNull Variable variable) {
    PsiElement value = getAssignedValue();
    // isAncestor is called with strict set to false, so a variable that is the whole assigned
    // value also counts; a null value gives false. For example, for $a = $b + 1 the value $b + 1
    // contains $b and yields true.
    if (value != null && PsiTreeUtil.isAncestor(value, variable, false)) {
      return true;
    }
    return false;
  }
}
