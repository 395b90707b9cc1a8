/*
 * Declares a stub index keyed by string over Field elements; getKey hands the platform the shared
 * KEY, which lookup code also uses to query it.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public final class PhpClassConstantIndex extends StringStubIndexExtension<Field> {
  public static final StubIndexKey<String, Field> KEY = StubIndexKey.createIndexKey("php.classConstant.shortName");

  @Override
  public @NotNull StubIndexKey<String, Field> getKey() {
    return KEY;
  }
}
