package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.elements.Include;

/**
 * The stub of an include or require.
 */
public interface PhpIncludeStub extends StubElement<Include> {
  /**
   * The name as text; resolving it to a file is left to callers.
   */
  String getFileName();
}
