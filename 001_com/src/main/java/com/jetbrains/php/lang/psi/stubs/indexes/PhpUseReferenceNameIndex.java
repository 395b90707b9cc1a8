/*
 * Declares a string-keyed stub index over PhpUse elements, exposing one KEY constant that the
 * platform reads through getKey and that callers use for lookups.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import org.jetbrains.annotations.NotNull;

public final class PhpUseReferenceNameIndex extends StringStubIndexExtension<PhpUse> {

  public static final StubIndexKey<String, PhpUse> KEY = StubIndexKey.createIndexKey("php.use.referenceName");

  @Override
  public @NotNull StubIndexKey<String, PhpUse> getKey() {
    return KEY;
  }

}
