/*
 * Stub index mapping an enum case's short name to its PhpEnumCase elements; only the key is
 * defined here, and callers look elements up through KEY.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;

import org.jetbrains.annotations.NotNull;

/**
 * Key - enum case short name, value - {@link PhpEnumCase}
 */
public final class PhpEnumCaseIndex extends StringStubIndexExtension<PhpEnumCase> {
  public static final StubIndexKey<String, PhpEnumCase> KEY = StubIndexKey.createIndexKey("php.enum.case.shortName");

  @Override
  public @NotNull StubIndexKey<String, PhpEnumCase> getKey() {
    return KEY;
  }
}
