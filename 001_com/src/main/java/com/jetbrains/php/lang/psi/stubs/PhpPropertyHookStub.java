package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stub of a property hook (get or set).
 */
public interface PhpPropertyHookStub extends PhpMemberStub<PhpPropertyHook> {
  /**
   * Redeclared without a body, so implementations must supply it instead of the empty default.
   */
  @NotNull PhpType getDeclaredType();

  /**
   * May be null; callers cannot assume a get or set kind.
   */
  @Nullable PhpPropertyHook.PhpPropertyHookType getHookType();

  /** Whether the hook is written with "=>" and an expression. */
  boolean isShort();

  boolean isReturningByReference();
}
