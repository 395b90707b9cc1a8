/*
 * Declares a string-keyed stub index over PHP Variable elements, and its one KEY constant is what
 * getKey reports to the platform and what callers use to query.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;

public final class PhpVariableIndex extends StringStubIndexExtension<Variable> {
  public static final StubIndexKey<String, Variable> KEY = StubIndexKey.createIndexKey("php.variable.shortName");

  @Override
  public @NotNull StubIndexKey<String, Variable> getKey() {
    return KEY;
  }
}
