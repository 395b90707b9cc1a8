package com.jetbrains.php.lang.psi.stubs;

import org.jetbrains.annotations.Nullable;

/**
 * A stub that keeps a type per language level.
 */
public interface PhpLanguageTypeMapOwnerStub {
  /**
   * Null when the element keeps no per-level types.
   */
  @Nullable PhpLanguageTypeMap getLanguageTypeMap();
}
