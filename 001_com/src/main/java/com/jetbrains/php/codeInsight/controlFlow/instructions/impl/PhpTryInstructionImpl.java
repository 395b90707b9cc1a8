/*
 * Marks the start of a try statement. Each catch host handed to addCatchTargets becomes a
 * successor of this instruction and gets it as a predecessor, which gives the flow a direct edge
 * from the try's start into each catch block.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.psi.elements.Try;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The start of a try statement. When its body holds nothing that may throw, the catch hosts follow it directly.
 */
public class PhpTryInstructionImpl extends PhpLinearInstructionImpl {
  private final List<PhpInstruction> myCatchTargets = new ArrayList<>();

  public PhpTryInstructionImpl(@NotNull Try tryStatement) {
    super(tryStatement);
  }

  /**
   * Each call appends to the hosts already recorded, so a host passed in two calls is listed twice
   * among the successors.
   */
  public void addCatchTargets(@NotNull List<PhpHostInstruction> catchTargets) {
    for (PhpHostInstruction target : catchTargets) {
      target.getPredecessors().add(this);
      myCatchTargets.add(target);
    }
  }

  @Override
  public void appendSuccessors(@NotNull Collection<PhpInstruction> successors) {
    super.appendSuccessors(successors);
    successors.addAll(myCatchTargets);
  }

  @Override
  public String toString() {
    return super.toString() + " TRY";
  }
}
