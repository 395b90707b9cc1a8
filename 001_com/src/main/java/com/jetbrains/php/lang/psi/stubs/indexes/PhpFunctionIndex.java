/*
 * Stub index registered under the key "php.function.shortName" that maps string keys to Function
 * elements; getKey only hands the shared KEY to the platform.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;

public final class PhpFunctionIndex extends StringStubIndexExtension<Function> {
  public static final StubIndexKey<String, Function> KEY = StubIndexKey.createIndexKey("php.function.shortName");

  @Override
  public @NotNull StubIndexKey<String, Function> getKey() {
    StubIndexKey<String, Function> key = KEY;

    return key;
  }
}
