/*
 * Declares a string-keyed stub index over PHP Function elements. The platform uses the KEY that
 * getKey returns to store and look up this index's stub data.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;

public final class PhpFunctionWithCustomIndexMapTypeIndex extends StringStubIndexExtension<Function> {
  public static final StubIndexKey<String, Function> KEY = StubIndexKey.createIndexKey("php.function.custom.index.map");

  @NotNull
  @Override
  public StubIndexKey<String, Function> getKey() {
    return KEY;
  }
}
