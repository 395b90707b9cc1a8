/*
 * Registers a string-keyed stub index of PhpAttribute elements. getKey hands the platform the
 * shared KEY, which callers also use to look up attributes by string key.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;

import org.jetbrains.annotations.NotNull;

public final class PhpAttributeIndex extends StringStubIndexExtension<PhpAttribute> {

  public static final StubIndexKey<String, PhpAttribute> KEY =
    StubIndexKey.createIndexKey("php.attribute.fqn");

  @Override
  public @NotNull StubIndexKey<String, PhpAttribute> getKey() {
    return KEY;
  }
}
