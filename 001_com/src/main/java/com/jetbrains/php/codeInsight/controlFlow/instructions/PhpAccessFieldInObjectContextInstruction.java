package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.FieldReference;
import org.jetbrains.annotations.Nullable;

/**
 * A read or write of a field of $this.
 */
public interface PhpAccessFieldInObjectContextInstruction extends PhpAccessInstruction {
  /**
   * Either may be null, so callers must check before matching fields by name.
   */
  @Nullable CharSequence getFieldName();

  @Nullable FieldReference getFieldReference();
}
