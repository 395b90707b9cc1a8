/*
 * Each instruction kind has its own method, and by default each one defers to processInstruction.
 * A subclass that overrides only processInstruction therefore sees every kind, while one that
 * overrides a specific method takes that kind away from it unless it calls super. The halt flag is
 * the only state, and no method of this class clears it, so a halted processor stays halted. The
 * three policy queries all answer false here; a walk reads them to decide how far to go.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessConstantInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpBreakContinueInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCaseConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpClassDeclarationInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConstantDeclarationInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConstructorCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFinallyEndInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpIncludeInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInterruptScriptInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpVariableDocDeclarationInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;

/**
 * A visitor of control flow instructions: each kind has its method, which by default hands on to
 * {@link #processInstruction}. Returning false stops the walk along that path; {@link #haltTraversal} stops
 * all of it.
 */
public class PhpInstructionProcessor {
  /**
   * Set only by haltTraversal, and private, so subclasses can neither read it directly nor reset
   * it. Use a fresh processor for each walk.
   */
  private boolean myHalted;

  /**
   * Returning true keeps the walk going, so the base processor by itself never cuts a path short.
   */
  public boolean processInstruction(PhpInstruction instruction) {
    return true;
  }

  /** Asks the walk to stop entirely (not only along the current path). */
  public void haltTraversal() {
    // Unlike returning false from a process method, this affects every path still pending, not
    // only the current one.
    myHalted = true;
  }

  public boolean shouldHaltTraversal() {
    // Checked by the walk between instructions, so the process method that called haltTraversal
    // still finishes and returns its own value.
    return myHalted;
  }

  /** Whether the walk skips the predecessors that are reached only through an ambiguous condition. */
  public boolean shouldSkipAmbiguousPredecessors() {
    // Overriding this with true makes the walk ignore predecessors whose only link is a condition
    // that could go either way.
    return false;
  }

  /** Whether the walk stops at an instruction after which an exception always interrupts the flow. */
  public boolean stopTraverseOnThrowInterruptingInstruction() {
    // With the default false, the walk goes past an instruction after which an exception always
    // interrupts the flow.
    return false;
  }

  /** Called when a walk that started at an instruction reaches it again through a loop. */
  public void handleSelfInstructionRecurringProcess(PhpInstruction start, PhpInstruction current) {
  }

  /**
   * Variable reads and writes arrive here; the instruction's Access tells them apart, so a
   * read-only analysis must check it.
   */
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processAccessConstantInstruction(PhpAccessConstantInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processConstructorCallInstruction(PhpConstructorCallInstruction instruction) {
    return processInstruction(instruction);
  }

  /**
   * PhpSwitchCaseAwareInstructionProcessor overrides this one and processCaseConditionInstruction
   * so that both reach its processBaseConditionInstruction.
   */
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    return processInstruction(instruction);
  }

  /**
   * A case condition is also a PhpConditionInstruction but has this method of its own. Overriding
   * only processConditionInstruction therefore does not cover switch cases or match arms.
   */
  public boolean processCaseConditionInstruction(PhpCaseConditionInstruction instruction) {
    return processInstruction(instruction);
  }

  /**
   * Catch conditions are not condition instructions, so the switch-aware processor leaves them to
   * processInstruction.
   */
  public boolean processCatchConditionInstruction(PhpCatchConditionInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processReturnInstruction(PhpReturnInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processYieldInstruction(PhpYieldInstruction instruction) {
    return processInstruction(instruction);
  }

  /**
   * The walk may consult stopTraverseOnThrowInterruptingInstruction around instructions like this
   * one.
   */
  public boolean processThrowInstruction(PhpThrowInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processIncludeInstruction(PhpIncludeInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processBreakContinueInstruction(PhpBreakContinueInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processClassDeclarationInstruction(PhpClassDeclarationInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processConstantDeclarationInstruction(PhpConstantDeclarationInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processVariableDocDeclarationInstruction(PhpVariableDocDeclarationInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processStatementInstruction(PhpStatementInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processInterruptScriptInstruction(PhpInterruptScriptInstruction instruction) {
    return processInstruction(instruction);
  }

  /**
   * Marks the end of a finally block in the flow.
   */
  public boolean processFinallyEndInstruction(PhpFinallyEndInstruction instruction) {
    return processInstruction(instruction);
  }

  /**
   * Host instructions, including the foreach start and end hosts, come here unless a subclass
   * tells them apart with instanceof.
   */
  public boolean processHostInstruction(PhpHostInstruction instruction) {
    return processInstruction(instruction);
  }

  /**
   * The entry point and exit point also pass through processInstruction by default. A processor
   * that counts instructions will count them too.
   */
  public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
    return processInstruction(instruction);
  }
}
