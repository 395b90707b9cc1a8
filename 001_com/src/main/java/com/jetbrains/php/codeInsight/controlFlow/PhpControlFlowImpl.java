/*
 * Wraps an instruction array whose first element must be the entry point and whose last must be
 * the exit point. Lookups by PSI anchor go through a multimap that is built from the array on the
 * first anchor query and then reused. Very large flows are swapped for a shared minimal flow.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.google.common.collect.ImmutableMultimap;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpEntryPointInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpExitPointInstructionImpl;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpControlFlowImpl implements PhpControlFlow {
  /**
   * The minimal flow is an entry point with a null anchor followed by an exit point, so the entry
   * and exit casts below still succeed.
   */
  public final static PhpInstruction[] EMPTY = new PhpInstruction[] { new PhpEntryPointInstructionImpl(null), new PhpExitPointInstructionImpl() };
  @NotNull
  private final PhpInstruction[] myInstructions;
  private ImmutableMultimap<PsiElement, PhpInstruction> myInstructionMap;

  public PhpControlFlowImpl(@NotNull PhpInstruction[] instructions) {
    // Flows of 100000 instructions or more are replaced by an empty flow.
    this.myInstructions = instructions.length < 100000 ? instructions : EMPTY;
  }

  @Override
  @NotNull
  public PhpInstruction[] getInstructions() {
    return myInstructions;
  }

  @Override
  @NotNull
  public PhpEntryPointInstruction getEntryPoint() {
    // The cast requires element 0 to be the entry instruction; any other first element throws
    // ClassCastException.
    return (PhpEntryPointInstruction)myInstructions[0];
  }

  @Override
  @NotNull
  public PhpExitPointInstruction getExitPoint() {
    // The cast requires the last element to be the exit instruction.
    return (PhpExitPointInstruction)myInstructions[myInstructions.length - 1];
  }

  @Override
  public <T extends PhpInstruction> T getInstruction(PsiElement anchor, Class<T> instructionClass) {
    // Returns null when no instruction of the requested class is anchored at the element.
    return ContainerUtil.getFirstItem(getInstructions(anchor, instructionClass));
  }

  @Override
  public <T extends PhpInstruction> Collection<T> getInstructions(PsiElement anchor, Class<T> instructionClass) {
    // The multimap is built once over the whole array; later calls only read it.
    if (myInstructionMap == null) {
      ImmutableMultimap.Builder<PsiElement, PhpInstruction> map = ImmutableMultimap.builder();
      for (PhpInstruction i : myInstructions) {
        PsiElement curAnchor = i.getAnchor();
        // Instructions without an anchor are never returned by anchor lookups.
        if (curAnchor != null) {
          map.put(curAnchor, i);
        }
      }
      myInstructionMap = map.build();
    }
    // Only instructions of the requested class are kept, in array order, so an anchor carrying
    // several kinds of instruction yields just one kind.
    return ContainerUtil.filterIsInstance(myInstructionMap.get(anchor), instructionClass);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    for (PhpInstruction instruction : myInstructions) {
      builder.append(instruction);
      builder.append("\n");
    }
    return builder.toString();
  }
}
