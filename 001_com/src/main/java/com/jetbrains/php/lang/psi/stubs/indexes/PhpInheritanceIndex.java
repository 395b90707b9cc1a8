/*
 * Declares a string-keyed stub index of PHP classes under the "php.inheritors" key; KEY is the
 * handle used both for registration through getKey and for lookups.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public final class PhpInheritanceIndex extends StringStubIndexExtension<PhpClass> {
  public static final StubIndexKey<String, PhpClass> KEY = StubIndexKey.createIndexKey("php.inheritors");

  @Override
  public @NotNull StubIndexKey<String, PhpClass> getKey() {
    return KEY;
  }
}
