/*
 * Host instruction for a PHP foreach loop that can leave one successor out of traversal when the
 * iterated array is known to be non-empty. replaceSuccessor remembers which instruction replaced a
 * foreach-out successor, along with that array's name, and appendSuccessors checks
 * PhpControlFlowUtil.alwaysNonEmptyArray before adding it.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpForeachHostInstructionImpl extends PhpLoopHostInstructionImpl {

  /**
   * Holds the latest remembered pair; while null, successors are appended as in the base class.
   */
  private PhpControlFlowBuilder.PhpSkippedLoopInstruction mySkipLoopSuccessor = null;
  @Nullable
  private Collection<PhpInstruction> myOutInstructions = null;

  public PhpForeachHostInstructionImpl(PsiElement anchor) {
    super(anchor);
  }

  @Override
  public void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor) {
    super.replaceSuccessor(oldSuccessor, newSuccessor);
    if (oldSuccessor instanceof PhpControlFlowBuilder.PhpForeachOutInstruction) {
      String arrayName = ((PhpControlFlowBuilder.PhpForeachOutInstruction)oldSuccessor).getArrayName();
      // A null or empty name leaves any earlier pair in place. If newSuccessor is null, the stored
      // pair matches no successor.
      if (StringUtil.isNotEmpty(arrayName)) {
        mySkipLoopSuccessor = new PhpControlFlowBuilder.PhpSkippedLoopInstruction(newSuccessor, arrayName);
      }
    }
  }

  @Override
  public void appendSuccessors(@NotNull final Collection<PhpInstruction> instructions) {
    if (mySkipLoopSuccessor == null) {
      super.appendSuccessors(instructions);
      return;
    }
    for (PhpInstruction successor : mySuccessors) {
      if (mySkipLoopSuccessor.getFirst() == successor &&
          PhpControlFlowUtil.alwaysNonEmptyArray(this, mySkipLoopSuccessor.getSecond())) {
        continue;
      }
      instructions.add(successor);
    }
  }

  public Iterable<PhpInstruction> getOutInstructions() {
    return ObjectUtils.notNull(myOutInstructions, Collections::emptySet);
  }

  public void addOutInstruction(PhpInstructionImpl successor) {
    // Created on first add; as a HashSet it keeps one entry per instruction and has no fixed
    // iteration order.
    if (myOutInstructions == null) {
      myOutInstructions = new HashSet<>();
    }
    myOutInstructions.add(successor);
  }
}
