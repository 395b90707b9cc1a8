/*
 * Base node of a PHP control-flow graph. Each instruction holds its sequence number, an optional
 * PSI anchor and a mutable list of predecessors, while its successors come from the subclass
 * through appendSuccessors. An edge is added by calling join on the source with the target, which
 * also updates the target's reachability status. Side data are set by the callers that build the
 * graph: closures declared after the instruction, ambiguous condition instructions, the enclosing
 * finally host and a skipped-loop predecessor. toString renders the edges compactly for debugging
 * and leaves out edges to the directly adjacent numbers.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.psi.elements.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInstructionImpl extends UserDataHolderBase implements PhpInstruction {
  @Nullable
  private Set<PhpInstruction> myAmbiguousConditionsInstructions = null;

  /**
   * Position of the instruction in the flow. num() returns it, and toString treats myNumber - 1
   * and myNumber + 1 as the implicit neighbours whose edges need not be printed.
   */
  public int myNumber;

  @NotNull
  private final List<PhpInstruction> myPredecessors = new SmartList<>();

  /**
   * Stays null until join reaches this instruction. isUnreachable treats null as reachable.
   */
  private ReachabilityStatus myReachabilityStatus = null;
  private boolean myTerminatesAfterFinally;
  private PhpControlFlowBuilder.PhpSkippedLoopInstruction mySkipLoopPredecessor;

  @Nullable
  protected PsiElement myAnchor;

  @Nullable private Collection<Function> myClosuresAfter = null;

  private PhpFinallyHostInstruction myFinallyHostInstruction;

  protected PhpInstructionImpl(@Nullable PsiElement anchor) {
    myAnchor = anchor;
  }

  @Override
  @NotNull
  final public List<PhpInstruction> getPredecessors() {
    // Returns the live list, so join and other callers mutate it directly. The cancellation check
    // lets a long graph walk be interrupted.
    ProgressIndicatorProvider.checkCanceled();

    return myPredecessors;
  }

  @Override
  public final int num() {
    return myNumber;
  }

  /**
   * Adds this instruction as a predecessor of the given one. Once the target's status is UNKNOWN
   * it never changes again; otherwise it is UNREACHABLE only while every source joined so far is
   * unreachable. For example, a null target joined from an unreachable source becomes UNREACHABLE,
   * and a later join from a reachable source turns it UNKNOWN for good.
   */
  public void join(@NotNull final PhpInstructionImpl instruction) {
    if (instruction.myReachabilityStatus != ReachabilityStatus.UNKNOWN) {
      if (isUnreachable()) {
        instruction.myReachabilityStatus = ReachabilityStatus.UNREACHABLE;
      }
      else {
        instruction.myReachabilityStatus = ReachabilityStatus.UNKNOWN;
      }
    }

    instruction.getPredecessors().add(this);
  }

  public boolean isUnreachable() {
    return myReachabilityStatus == ReachabilityStatus.UNREACHABLE;
  }

  @SuppressWarnings("UnusedDeclaration")
  private enum ReachabilityStatus {
    UNREACHABLE, UNKNOWN
  }

  public void setTerminatesAfterFinally() {
    myTerminatesAfterFinally = true;
  }

  public boolean isTerminatesAfterFinally() {
    return myTerminatesAfterFinally;
  }

  public void setSkipLoopPredecessor(PhpControlFlowBuilder.PhpSkippedLoopInstruction instruction) {
    mySkipLoopPredecessor = instruction;
  }

  /**
   * If this instruction has predecessor to statement which right after loop
   * due to skip loop halt operator
   */
  public PhpControlFlowBuilder.PhpSkippedLoopInstruction getSkipLoopPredecessor() {
    return mySkipLoopPredecessor;
  }

  /**
   * The set is created on first use, and being a HashSet it keeps each closure only once.
   */
  public void addClosureAfter(final Function function) {
    if (myClosuresAfter == null) {
      myClosuresAfter = new HashSet<>();
    }

    myClosuresAfter.add(function);
  }

  public Iterable<Function> getClosuresAfter() {
    // Gives an empty set when no closure was ever added.
    return ObjectUtils.notNull(myClosuresAfter, Collections.<Function>emptySet());
  }

  public PhpFinallyHostInstruction getContainingBlockFinallyHostInstruction() {
    return myFinallyHostInstruction;
  }

  public void setFinallyHostInstruction(PhpFinallyHostInstruction finallyHostInstruction) {
    myFinallyHostInstruction = finallyHostInstruction;
  }

  public abstract void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl toReplace);

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processInstruction(this);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    // For instruction 5, a sole predecessor 4 prints as nothing, no predecessors print as "-", and
    // predecessors 7 and 3 print as "3,7".
    String preds = getNumbers(getPredecessors(), myNumber - 1);

    if (preds == null) {
      preds = "";
    }
    else if (preds.isEmpty()) {
      preds = "-";
    }
    final Collection<PhpInstruction> successors = getSuccessors();
    String succs = getNumbers(successors, myNumber + 1);

    if (succs == null) {
      succs = "";
    }
    else if (succs.isEmpty()) {
      succs = "-";
    }
    builder.append(String.format("p:%-5s s:%-5s %2s:", preds, succs, num()));
    return builder.toString();
  }

  @NotNull
  public Collection<PhpInstruction> getSuccessors() {
    // A fresh list is built on each call and filled by the subclass, so changing it does not alter
    // the graph.
    final Collection<PhpInstruction> successors = new ArrayList<>();

    appendSuccessors(successors);

    return successors;
  }

  private static String getNumbers(@NotNull final Collection<PhpInstruction> predecessors, final int number) {
    // null marks the single implicit neighbour. An empty collection yields an empty string, which
    // toString shows as "-".
    if (predecessors.size() == 1 && predecessors.iterator().next().num() == number) {
      return null;
    }

    final StringBuilder builder = new StringBuilder();
    int[] predNums = new int[predecessors.size()];
    int curPred = 0;

    for (PhpInstruction predecessor : predecessors) {
      predNums[curPred] = predecessor.num();
      ++curPred;
    }

    Arrays.sort(predNums);
    for (int j = 0; j < predNums.length; j++) {
      if (j != 0) {
        builder.append(",");
      }
      builder.append(predNums[j]);
    }
    return builder.toString();
  }

  public Set<PhpInstruction> getAmbiguousConditionsInstructions() {
    return ObjectUtils.notNull(myAmbiguousConditionsInstructions, Collections.emptySet());
  }

  public void addAmbiguousInstructions(final Collection<PhpInstruction> ambiguousInstructions) {
    // Only the first non-empty collection is kept. Once the set exists, later calls leave it
    // unchanged, and an empty argument never creates it.
    if (myAmbiguousConditionsInstructions == null && !ambiguousInstructions.isEmpty()) {
      myAmbiguousConditionsInstructions = new HashSet<>();
      myAmbiguousConditionsInstructions.addAll(ambiguousInstructions);
    }
  }

  @Override
  @Nullable
  public PsiElement getAnchor() {
    ProgressIndicatorProvider.checkCanceled();
    return myAnchor;
  }

  @Override
  public abstract void appendSuccessors(@NotNull final Collection<PhpInstruction> successors);
}
