package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

/**
 * An instruction after which an exception always interrupts the flow (a throw, or a call that
 * always throws).
 */
public interface PhpThrowInterruptionInstruction extends PhpInstruction {
}
