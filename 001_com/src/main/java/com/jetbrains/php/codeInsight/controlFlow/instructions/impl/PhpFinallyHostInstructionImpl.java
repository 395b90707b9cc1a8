/*
 * Host instruction for a finally block, created without a PSI anchor. It tracks whether the try
 * has catch clauses and gathers the instructions that reach the block by interruption.
 * Predecessors are added one at a time into a lazily created set.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.util.ObjectUtils;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpFinallyHostInstruction
 */
public class PhpFinallyHostInstructionImpl extends PhpHostInstructionImpl implements PhpFinallyHostInstruction {
  private boolean myHaveCatchClauses;

  @Nullable
  private Collection<PhpInstruction> myInterruptiblePredecessors = null;

  public PhpFinallyHostInstructionImpl(boolean haveCatchClauses) {
    super(null);
    myHaveCatchClauses = haveCatchClauses;
  }

  @Override
  public boolean haveCatchClauses() {
    return myHaveCatchClauses;
  }

  @NotNull
  @Override
  public Collection<PhpInstruction> getInterruptiblePredecessors() {
    // Returns an empty immutable set while nothing has been added. After that it returns the live
    // HashSet, so later additions show through to earlier callers.
    return (Collection<PhpInstruction>)ObjectUtils.notNull(myInterruptiblePredecessors, Collections.emptySet());
  }

  public void setHaveCatchClauses(boolean haveCatchClauses) {
    myHaveCatchClauses = haveCatchClauses;
  }

  public void addInterruptiblePredecessors(PhpInstruction instruction) {
    if (myInterruptiblePredecessors == null) {
      // A HashSet, so adding an instruction that is equal to one already present keeps a single
      // entry.
      myInterruptiblePredecessors = new HashSet<>();
    }
    myInterruptiblePredecessors.add(instruction);
  }
}
