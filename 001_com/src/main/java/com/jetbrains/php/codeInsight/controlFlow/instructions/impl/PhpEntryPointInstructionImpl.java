/*
 * Marks the first node of a flow and anchors it at the element that owns the scope. Processors
 * reach it through a dedicated dispatch method.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The first instruction of a flow, anchored at its scope holder.
 */
public class PhpEntryPointInstructionImpl extends PhpLinearInstructionImpl implements PhpEntryPointInstruction {
  /**
   * The scope holder may be null, which gives an entry point with no anchor.
   */
  public PhpEntryPointInstructionImpl(@Nullable PsiElement scopeHolder) {
    super(scopeHolder);
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    // Dispatches to the entry-point handler, where a traversal can start.
    return processor.processEntryPointInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " ENTRY POINT";
  }
}
