/*
 * Describes an access written as $a->b by its field and variable names, the reference it came from
 * and the fields it may resolve to.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A read or write of a field through a variable ($a->b).
 */
public interface PhpAccessFieldByVariableInstruction extends PhpAccessInstruction {
  @Nullable CharSequence getFieldName();

  @Nullable CharSequence getVariableName();

  /**
   * Tells whether another access of the same kind names the same field on the same variable.
   */
  boolean isSameFieldReference(@NotNull PhpAccessFieldByVariableInstruction instruction);

  @Nullable FieldReference getFieldReference();

  /**
   * Never null; it may be empty when nothing resolves.
   */
  @NotNull Collection<Field> resolveFields();
}
