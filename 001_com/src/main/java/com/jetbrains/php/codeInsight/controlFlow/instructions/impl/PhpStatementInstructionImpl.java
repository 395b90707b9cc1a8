/*
 * Marks the start of a PHP statement in the control-flow graph as a linear instruction that keeps
 * the statement element. Processors reach it through processStatementInstruction, and toString
 * tags the base text with STATEMENT.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

/**
 * A statement begins here.
 */
public class PhpStatementInstructionImpl extends PhpLinearInstructionImpl implements PhpStatementInstruction {
  @NotNull
  private final Statement myStatement;

  public PhpStatementInstructionImpl(@NotNull Statement statement) {
    super(statement);
    myStatement = statement;
  }

  @Override
  @NotNull
  public Statement getStatement() {
    return myStatement;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    // Double dispatch: the boolean the processor returns goes back unchanged to the walk that
    // called process.
    return processor.processStatementInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " STATEMENT";
  }
}
