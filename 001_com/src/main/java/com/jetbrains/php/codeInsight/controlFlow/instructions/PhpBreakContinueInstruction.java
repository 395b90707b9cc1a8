/*
 * Exposes the statement a break or continue leaves, or null when it is unknown.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.Statement;
import org.jetbrains.annotations.Nullable;

/**
 * A break or continue.
 */
public interface PhpBreakContinueInstruction extends PhpInstruction {
  @Nullable Statement getTargetStatement();
}
