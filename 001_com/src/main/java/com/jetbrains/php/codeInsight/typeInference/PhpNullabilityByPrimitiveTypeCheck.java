package com.jetbrains.php.codeInsight.typeInference;

import org.jetbrains.annotations.NotNull;

/**
 * Nullability learned from a loose comparison with a primitive value (e.g. {@code $a == 0}): it narrows the type like
 * NULL or NOT_NULL, as its delegate does, but stays a state of its own, so it is not taken for an explicit null check.
 */
public final class PhpNullabilityByPrimitiveTypeCheck extends PhpDfaDelegateBasedTypeState {
  /**
   * One instance per nullability, so an identity check tells a loose comparison from an explicit
   * null check. The narrowing comes from NULL or NOT_NULL.
   */
  public static final PhpNullabilityByPrimitiveTypeCheck NULL = new PhpNullabilityByPrimitiveTypeCheck("NULL_BY_PRIMITIVE_TYPE_CHECK", PhpDfaBasedTypeState.NULL);
  public static final PhpNullabilityByPrimitiveTypeCheck NOT_NULL =
    new PhpNullabilityByPrimitiveTypeCheck("NOT_NULL_BY_PRIMITIVE_TYPE_CHECK", PhpDfaBasedTypeState.NOT_NULL);

  /**
   * Private so that NULL and NOT_NULL are the only instances.
   */
  private PhpNullabilityByPrimitiveTypeCheck(@NotNull String name, @NotNull PhpDfaBasedTypeState nullability) {
    super(name, nullability);
  }
}
