/*
 * Base host instruction that keeps its outgoing edges in an explicit list, which join fills and
 * replaceSuccessor edits, and hands that list to traversals.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHostInstructionImpl extends PhpInstructionImpl implements PhpHostInstruction {
  protected List<PhpInstruction> mySuccessors = new SmartList<>();

  public PhpHostInstructionImpl(PsiElement anchor) {
    super(anchor);
  }

  @Override
  public void join(@NotNull PhpInstructionImpl instruction) {
    // An unreachable condition instruction is neither joined nor recorded, so it never appears
    // among the successors.
    if (!(instruction instanceof PhpConditionInstructionImpl) || !instruction.isUnreachable()) {
      super.join(instruction);
      mySuccessors.add(instruction);
    }
  }

  @Override
  public void appendSuccessors(@NotNull final Collection<PhpInstruction> instructions) {
    // Checks for cancellation on each call, so long traversals can be interrupted here.
    ProgressIndicatorProvider.checkCanceled();
    instructions.addAll(mySuccessors);
  }

  @Override
  public void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor) {
    // Rebuilds the list in order, replacing every identical occurrence of oldSuccessor or dropping
    // it when newSuccessor is null. A collection returned earlier by getSuccessors does not show
    // these changes, because the field gets a new list.
    List<PhpInstruction> newSuccessors = new SmartList<>();
    for (PhpInstruction successor : mySuccessors) {
      if (successor == oldSuccessor) {
        if (newSuccessor != null) newSuccessors.add(newSuccessor);
      }
      else {
        newSuccessors.add(successor);
      }
    }
    mySuccessors = newSuccessors;
  }

  @Override
  public String toString() {
    return super.toString() + " HOST";
  }

  @NotNull
  @Override
  public Collection<PhpInstruction> getSuccessors() {
    // Returns the live list, not a copy.
    return mySuccessors;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processHostInstruction(this);
  }
}
