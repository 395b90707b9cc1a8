/*
 * Declares a string-keyed stub index of Method elements identified by KEY; the class adds no
 * indexing logic or custom key descriptor, so keys follow the default StringStubIndexExtension
 * handling.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Method;

import org.jetbrains.annotations.NotNull;

public final class PhpMethodWithCustomIndexMapTypeIndex extends StringStubIndexExtension<Method> {
  public static final StubIndexKey<String, Method> KEY = StubIndexKey.createIndexKey("php.method.custom.index.map");

  @Override
  public @NotNull StubIndexKey<String, Method> getKey() {
    return KEY;
  }
}
