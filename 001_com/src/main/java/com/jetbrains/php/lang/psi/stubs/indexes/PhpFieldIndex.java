package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

/**
 * Key - field short name, e.g.: "class X { $field = false; }" - key is "field"  value - {@link Field}
 */
public final class PhpFieldIndex extends StringStubIndexExtension<Field> {
  /**
   * Keys are short names without the "$", so fields of the same name in different classes share
   * one key.
   */
  public static final StubIndexKey<String, Field> KEY = StubIndexKey.createIndexKey("php.field.shortName");

  @Override
  public @NotNull StubIndexKey<String, Field> getKey() {
    return KEY;
  }
}
