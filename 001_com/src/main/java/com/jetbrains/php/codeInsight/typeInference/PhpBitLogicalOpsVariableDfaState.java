package com.jetbrains.php.codeInsight.typeInference;

import org.jetbrains.annotations.NotNull;

/**
 * The state a bitwise {@code &} or {@code |} condition leaves: the state the operands give, wrapped, so that it narrows
 * the type as its delegate does but is not read as the result of a boolean {@code &&} or {@code ||}.
 */
public final class PhpBitLogicalOpsVariableDfaState extends PhpDfaDelegateBasedTypeState {
  public PhpBitLogicalOpsVariableDfaState(@NotNull PhpDfaBasedTypeState state) {
    // The name tells this wrapper apart from other states; the narrowing comes wholly from the
    // wrapped state.
    super("BIT_LOGICAL_OPS", state);
  }
}
