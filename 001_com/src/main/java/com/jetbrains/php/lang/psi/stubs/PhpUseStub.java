package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpUse;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stub of one name of a use statement.
 */
public interface PhpUseStub extends PhpNamedTypedStub<PhpUse> {
  @NotNull String getFQN();

  /**
   * May be null, unlike getFQN, which never is.
   */
  @Nullable String getAliasName();
}
