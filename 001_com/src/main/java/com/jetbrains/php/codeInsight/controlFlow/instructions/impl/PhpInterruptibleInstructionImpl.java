package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInterruptibleToFinallyInstruction;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An instruction that may throw (a call, an include, an eval): besides the next instruction, the
 * catch hosts of the enclosing try statements follow it, and the innermost finally block is
 * entered when it throws.
 */
public abstract class PhpInterruptibleInstructionImpl extends PhpLinearInstructionImpl implements PhpInterruptibleToFinallyInstruction {
  @NotNull
  private final List<PhpHostInstruction> myCatchTargets;
  @Nullable
  private final PhpFinallyHostInstruction myFinallyHostInstruction;

  /**
   * Each catch host gets this instruction as a predecessor at construction, before any join. The
   * forward edges come only from appendSuccessors. The list is kept as given, not copied.
   */
  protected PhpInterruptibleInstructionImpl(@Nullable PsiElement anchor,
                                            @NotNull List<PhpHostInstruction> catchTargets,
                                            @Nullable PhpFinallyHostInstruction finallyHostInstruction) {
    super(anchor);
    myCatchTargets = catchTargets;
    myFinallyHostInstruction = finallyHostInstruction;
    for (PhpHostInstruction target : catchTargets) {
      target.getPredecessors().add(this);
    }
  }

  @Override
  public void appendSuccessors(@NotNull Collection<PhpInstruction> successors) {
    super.appendSuccessors(successors);
    // Catch hosts come after the joined successor. With an empty list, only the linear successor
    // is left.
    successors.addAll(myCatchTargets);
  }

  @NotNull
  public List<PhpHostInstruction> getCatchTargets() {
    return myCatchTargets;
  }

  @Override
  @Nullable
  public PhpFinallyHostInstruction getFinallyHostInstruction() {
    return myFinallyHostInstruction;
  }
}
