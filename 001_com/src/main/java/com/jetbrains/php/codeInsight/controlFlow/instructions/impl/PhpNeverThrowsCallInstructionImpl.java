package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.lang.psi.elements.FunctionReference;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A call of a function known never to throw: no catch host or finally block follows it.
 */
public class PhpNeverThrowsCallInstructionImpl extends PhpCallInstructionImpl {
  public PhpNeverThrowsCallInstructionImpl(@NotNull FunctionReference reference) {
    // No catch targets and no finally host, so no exceptional edge leaves the call.
    super(reference, List.of(), null);
  }
}
