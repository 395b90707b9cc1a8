/*
 * Declares a stub index keyed by string over Constant elements; getKey returns the shared KEY
 * through which the platform stores entries and callers query them.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Constant;

import org.jetbrains.annotations.NotNull;

public final class PhpConstantIndex extends StringStubIndexExtension<Constant> {
  public static final StubIndexKey<String, Constant> KEY = StubIndexKey.createIndexKey("php.constant.shortName");

  @Override
  public @NotNull StubIndexKey<String, Constant> getKey() {
    return KEY;
  }
}
