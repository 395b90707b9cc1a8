/*
 * Stub index registered under "php.function.never.return.type" that maps string keys to Function
 * elements; getKey returns the shared KEY, so callers and the platform use the same identifier.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;

public class PhpFunctionNeverReturnTypeIndex extends StringStubIndexExtension<Function> {
  public static final StubIndexKey<String, Function> KEY = StubIndexKey.createIndexKey("php.function.never.return.type");

  @Override
  public @NotNull StubIndexKey<String, Function> getKey() {
    StubIndexKey<String, Function> key = KEY;

    return key;
  }
}
