package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * An instruction that joins several predecessors (a branch point or a merge point).
 */
public interface PhpHostInstruction extends PhpInstruction {
}
