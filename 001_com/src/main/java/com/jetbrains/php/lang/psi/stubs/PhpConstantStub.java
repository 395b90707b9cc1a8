package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Constant;

/**
 * The stub of a constant (const or define).
 */
public interface PhpConstantStub extends PhpNamedStub<Constant> {
  boolean isCaseSensitive();

  /**
   * The namespace the constant belongs to, kept apart from its name.
   */
  String getNamespaceName();

  String getValuePresentation();
}
