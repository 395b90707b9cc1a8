/*
 * Gives analyses the goto label element that a label-definition node of the control flow graph
 * stands for.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import org.jetbrains.annotations.NotNull;

/**
 * A goto label.
 */
public interface PhpGotoLabelDefinitionInstruction extends PhpInstruction {
  @NotNull PhpGotoLabel getLabel();
}
