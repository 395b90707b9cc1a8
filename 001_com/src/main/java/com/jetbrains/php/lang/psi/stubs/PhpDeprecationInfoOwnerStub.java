package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import org.jetbrains.annotations.Nullable;

/**
 * A stub that keeps what the Deprecated attribute of its element says.
 */
public interface PhpDeprecationInfoOwnerStub {
  /**
   * Null when the element has no deprecation information.
   */
  @Nullable PhpDeprecationAttributeOwner.PhpDeprecationInfo getDeprecationInfo();
}
