/*
 * Marks a control flow graph node where one statement is reached, and exposes that statement to
 * analyses.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.Statement;
import org.jetbrains.annotations.NotNull;

/**
 * A statement reached.
 */
public interface PhpStatementInstruction extends PhpInstruction {
  @NotNull Statement getStatement();
}
