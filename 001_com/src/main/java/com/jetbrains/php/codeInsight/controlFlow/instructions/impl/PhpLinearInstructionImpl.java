package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An instruction with at most one successor: the instruction it was last joined to.
 */
public abstract class PhpLinearInstructionImpl extends PhpInstructionImpl {
  @Nullable
  protected PhpInstructionImpl mySuccessor;

  protected PhpLinearInstructionImpl(@Nullable PsiElement anchor) {
    super(anchor);
  }

  @Override
  public void join(@NotNull PhpInstructionImpl instruction) {
    // Joining again overwrites the successor, so only the last instruction joined is kept.
    super.join(instruction);
    mySuccessor = instruction;
  }

  @Override
  public void appendSuccessors(@NotNull Collection<PhpInstruction> successors) {
    if (mySuccessor != null) {
      successors.add(mySuccessor);
    }
  }

  @Override
  public void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor) {
    // Matched by identity, so nothing changes when oldSuccessor is not the current successor. A
    // null newSuccessor leaves the instruction with no successor.
    if (mySuccessor == oldSuccessor) {
      mySuccessor = newSuccessor;
    }
  }

  /** Drops the edges of an instruction that is taken out of the flow. */
  public void dispose() {
  }
}
