/*
 * Models a throw as a linear instruction with extra edges to the catch hosts of the enclosing try
 * statements. The edges are wired in both directions. The constructor adds this instruction to
 * each host's predecessors, and appendSuccessors adds the hosts after the successors the base
 * class reports, so forward and backward walks see the same edges. Processors reach it through
 * processThrowInstruction.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A throw: the flow leaves to the exit point, and to the catch hosts of the enclosing try statements.
 */
public class PhpThrowInstructionImpl extends PhpLinearInstructionImpl implements PhpThrowInstruction, PhpThrowInterruptionInstruction {
  @NotNull
  private final PsiElement myThrowExpression;
  /**
   * May be null, so callers of getArgument must check it.
   */
  @Nullable
  private final PsiElement myArgument;
  @NotNull
  private final List<PhpHostInstruction> myCatchTargets;

  public PhpThrowInstructionImpl(@NotNull PsiElement throwExpression, @Nullable PsiElement argument, @NotNull List<PhpHostInstruction> catchTargets) {
    super(throwExpression);
    myThrowExpression = throwExpression;
    myArgument = argument;
    myCatchTargets = catchTargets;
    // With an empty list no catch edges are added, and the throw keeps only the successors the
    // base class gives.
    for (PhpHostInstruction target : catchTargets) {
      target.getPredecessors().add(this);
    }
  }

  @Override
  @Nullable
  public PsiElement getArgument() {
    return myArgument;
  }

  @Override
  @NotNull
  public PsiElement getThrowExpression() {
    return myThrowExpression;
  }

  @Override
  @NotNull
  public List<PhpHostInstruction> getCatchTargets() {
    return myCatchTargets;
  }

  @Override
  public void appendSuccessors(@NotNull Collection<PhpInstruction> successors) {
    super.appendSuccessors(successors);
    // Without these, a forward walk from the throw would never reach the catch blocks that its
    // constructor linked back to it.
    successors.addAll(myCatchTargets);
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processThrowInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " THROW";
  }
}
