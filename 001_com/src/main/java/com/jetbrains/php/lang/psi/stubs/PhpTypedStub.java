package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

/**
 * A stub that keeps the type of its element.
 */
public interface PhpTypedStub {
  @NotNull PhpType getType();
}
