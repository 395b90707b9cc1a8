package com.jetbrains.php.codeInsight.controlFlow.instructions;

/**
 * The last instruction of a control flow: every path ends here.
 */
public interface PhpExitPointInstruction extends PhpInstruction {
}
